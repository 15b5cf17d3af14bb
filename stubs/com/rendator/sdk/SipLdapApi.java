// Stand-in for the SDK: an LDAP client that searches the stand-in's own directory file.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipLdapHandler;
import com.rendator.sdk.pb.Ldap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The server URL is never contacted: connecting only needs one to be set, and searches run the
 * filter over the entries of ldap-directory.ldif (a resource beside this class), mapping their
 * attributes to contact fields with the data map the app sets.
 */
public class SipLdapApi {

	private final List<SipLdapHandler> handlers = new CopyOnWriteArrayList<>();
	private final Map<Integer, Client> clients = new ConcurrentHashMap<>();

	private static final class Client {
		Ldap.LdapClientSettings settings;
		Ldap.LdapDataMap dataMap = new Ldap.LdapDataMap();
		Ldap.LdapState state = Ldap.LdapState.Disconnected;
	}

	public static SipLdapApi get(SipPhone phone) {
		return phone.api(SipLdapApi.class, SipLdapApi::new);
	}

	public void addHandler(SipLdapHandler handler) {
		handlers.add(handler);
	}

	public void removeHandler(SipLdapHandler handler) {
		handlers.remove(handler);
	}

	public int CreateClient() {
		int handle = Loopback.nextHandle();
		clients.put(handle, new Client());
		return handle;
	}

	public void ApplySettings(int handle, Ldap.LdapClientSettings settings) {
		Client c = clients.get(handle);
		if (c != null) {
			c.settings = settings;
		}
	}

	public void SetDataMap(int handle, Ldap.LdapDataMap dataMap) {
		Client c = clients.get(handle);
		if (c != null) {
			c.dataMap = dataMap;
		}
	}

	public void Connect(int handle) {
		Loopback.post(() -> {
			Client c = clients.get(handle);
			if (c == null) {
				return;
			}
			setState(c, Ldap.LdapState.Connecting);
			if (c.settings == null || c.settings.serverUrl == null || c.settings.serverUrl.trim().isEmpty()) {
				error(Ldap.LdapErrorType.LdapConnectionError);
				setState(c, Ldap.LdapState.Disconnected);
				return;
			}
			setState(c, Ldap.LdapState.Connected);
		});
	}

	public void Disconnect(int handle) {
		Loopback.post(() -> {
			Client c = clients.get(handle);
			if (c != null && c.state != Ldap.LdapState.Disconnected) {
				setState(c, Ldap.LdapState.Disconnected);
			}
		});
	}

	/**
	 * A maxResults of 0 returns every match; the timeout and the last flag have no use here. A
	 * search sent before the client is connected goes unanswered, as no server has it yet: the
	 * app searches again once it hears Connected.
	 */
	public void Search(int handle, String filter, String baseDN, Ldap.LdapSearchScope scope, int timeout, int maxResults,
			boolean attributesOnly) {
		Loopback.post(() -> {
			Client c = clients.get(handle);
			if (c == null || c.state != Ldap.LdapState.Connected) {
				return;
			}
			Node query;
			try {
				query = new Parser(filter == null ? "" : filter.trim()).parse();
			} catch (RuntimeException e) {
				error(Ldap.LdapErrorType.LdapSearchError);
				return;
			}
			Ldap.onLdapDataEvent event = new Ldap.onLdapDataEvent();
			for (Map<String, List<String>> entry : directory()) {
				if (inScope(entry, baseDN, scope) && query.matches(entry)) {
					event.dataEntry.add(toData(entry, c.dataMap));
					if (maxResults > 0 && event.dataEntry.size() >= maxResults) {
						break;
					}
				}
			}
			if (event.dataEntry.isEmpty()) {
				error(Ldap.LdapErrorType.LdapNoResults);
				return;
			}
			for (SipLdapHandler h : handlers) {
				h.onLdapData(this, event);
			}
		});
	}

	private void setState(Client c, Ldap.LdapState state) {
		c.state = state;
		Ldap.onStateChangedEvent event = new Ldap.onStateChangedEvent();
		event.ldapState = state;
		for (SipLdapHandler h : handlers) {
			h.onStateChanged(this, event);
		}
	}

	private void error(Ldap.LdapErrorType type) {
		Ldap.onErrorEvent event = new Ldap.onErrorEvent();
		event.errorType = type;
		for (SipLdapHandler h : handlers) {
			h.onError(this, event);
		}
	}

	private static Ldap.LdapDataEntry toData(Map<String, List<String>> entry, Ldap.LdapDataMap map) {
		Ldap.LdapDataEntry d = new Ldap.LdapDataEntry();
		d.displayName = first(entry, map.displayName);
		d.firstName = first(entry, map.firstName);
		d.lastName = first(entry, map.lastName);
		d.softphone = first(entry, map.softphone);
		d.jobTitle = first(entry, map.jobTitle);
		d.department = first(entry, map.department);
		d.city = first(entry, map.city);
		d.workPhone = first(entry, map.workPhone);
		d.officePhone = first(entry, map.officePhone);
		d.homePhone = first(entry, map.homePhone);
		d.mobilePhone = first(entry, map.mobilePhone);
		d.email = first(entry, map.email);
		d.jabber = first(entry, map.jabber);
		return d;
	}

	private static String first(Map<String, List<String>> entry, String attribute) {
		List<String> values = attribute == null ? null : entry.get(attribute.toLowerCase(Locale.ROOT));
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	private static boolean inScope(Map<String, List<String>> entry, String baseDN, Ldap.LdapSearchScope scope) {
		String dn = norm(first(entry, "dn"));
		String base = norm(baseDN);
		if (base.isEmpty()) {
			return scope != Ldap.LdapSearchScope.Base;
		}
		if (scope == Ldap.LdapSearchScope.Base) {
			return dn.equals(base);
		}
		if (!dn.endsWith("," + base)) {
			return dn.equals(base) && scope == Ldap.LdapSearchScope.SubTree;
		}
		String rest = dn.substring(0, dn.length() - base.length() - 1);
		return scope != Ldap.LdapSearchScope.OneLevel || !rest.contains(",");
	}

	private static String norm(String dn) {
		return dn == null ? "" : dn.replaceAll("\\s*,\\s*", ",").trim().toLowerCase(Locale.ROOT);
	}

	/** Entries of the directory file, attribute names in lower case, "dn" included. */
	private static List<Map<String, List<String>>> directory() {
		List<Map<String, List<String>>> entries = new ArrayList<>();
		InputStream in = SipLdapApi.class.getResourceAsStream("ldap-directory.ldif");
		if (in == null) {
			return entries;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			Map<String, List<String>> entry = new HashMap<>();
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty()) {
					if (!entry.isEmpty()) {
						entries.add(entry);
					}
					entry = new HashMap<>();
					continue;
				}
				int colon = line.indexOf(':');
				if (line.startsWith("#") || colon <= 0) {
					continue;
				}
				String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
				String value;
				if (line.startsWith("::", colon)) {
					value = new String(Base64.getDecoder().decode(line.substring(colon + 2).trim()), StandardCharsets.UTF_8);
				} else {
					value = line.substring(colon + 1).trim();
				}
				entry.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
			if (!entry.isEmpty()) {
				entries.add(entry);
			}
		} catch (IOException e) {
			Log.e("SipLdapApi", "directory: " + e);
		}
		return entries;
	}

	private interface Node {
		boolean matches(Map<String, List<String>> entry);
	}

	/**
	 * RFC 4515 filters: (&...), (|...), (!...), (attr=value) with * wildcards and \xx escapes. A
	 * parenthesised list without an operator is read as (|...); an empty filter matches all.
	 */
	private static final class Parser {
		private final String s;
		private int i;

		Parser(String s) {
			this.s = s;
		}

		Node parse() {
			if (s.isEmpty()) {
				return e -> true;
			}
			Node n = s.charAt(0) == '(' ? filter() : item(s.length());
			if (i < s.length()) {
				throw new IllegalArgumentException("Trailing text in filter");
			}
			return n;
		}

		private Node filter() {
			expect('(');
			Node n;
			char c = s.charAt(i);
			if (c == '&' || c == '|') {
				i++;
				n = list(c == '&');
			} else if (c == '!') {
				i++;
				Node inner = filter();
				n = e -> !inner.matches(e);
			} else if (c == '(') {
				n = list(false);
			} else {
				int end = s.indexOf(')', i);
				if (end < 0) {
					throw new IllegalArgumentException("Unclosed filter");
				}
				n = item(end);
			}
			expect(')');
			return n;
		}

		private Node list(boolean and) {
			List<Node> nodes = new ArrayList<>();
			while (i < s.length() && s.charAt(i) == '(') {
				nodes.add(filter());
			}
			return e -> {
				for (Node n : nodes) {
					if (n.matches(e) != and) {
						return !and;
					}
				}
				return and;
			};
		}

		private Node item(int end) {
			String text = s.substring(i, end);
			i = end;
			// Only the first '=' splits the item, so an RFC 4515 ordering or approximate item such
			// as (age>=30) is read here as an equality test on an attribute named "age>", while an
			// LDAP server would compare the values by order or approximation.
			int eq = text.indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("Bad filter item: " + text);
			}
			String attribute = text.substring(0, eq).trim().toLowerCase(Locale.ROOT);
			StringBuilder regex = new StringBuilder();
			String value = text.substring(eq + 1);
			for (int k = 0; k < value.length(); k++) {
				char ch = value.charAt(k);
				if (ch == '*') {
					regex.append(".*");
				} else if (ch == '\\' && k + 2 < value.length()) {
					// Each \xx escape becomes one char of its own, so a UTF-8 character escaped as
					// two bytes, such as \c3\a9, turns into two chars here and fails to match a
					// directory value holding the single character, which an LDAP server would
					// decode as UTF-8 and match.
					regex.append(Pattern.quote(String.valueOf((char) Integer.parseInt(value.substring(k + 1, k + 3), 16))));
					k += 2;
				} else {
					regex.append(Pattern.quote(String.valueOf(ch)));
				}
			}
			Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			return e -> {
				List<String> values = e.get(attribute);
				if (values != null) {
					for (String v : values) {
						if (pattern.matcher(v).matches()) {
							return true;
						}
					}
				}
				return false;
			};
		}

		private void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c) {
				throw new IllegalArgumentException("Expected " + c + " at " + i);
			}
			i++;
		}
	}
}
