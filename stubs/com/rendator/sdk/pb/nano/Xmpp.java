// Stand-in for the SDK: XMPP data forms (room configuration), as plain classes.
package com.rendator.sdk.pb.nano;

public interface Xmpp {

	class XmppDataForm {
		public int type;
		public String title = "";
		public XmppDataFormField[] fields = new XmppDataFormField[0];
	}

	class XmppDataFormField {
		public int type;
		public String name = "";
		public String label = "";
		public boolean required;
		public String[] values = new String[0];
	}
}
