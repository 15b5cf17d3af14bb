/*
 * Runs as a build step whose first argument picks the mode and whose second and third give the
 * project base and target directories. main gathers the AAR files and unpacks each into its own
 * exploded folder. It copies their class jars into the classes output and collects three lists on
 * the way: resource folders, manifest packages and asset folders. In main mode those lists go to
 * aapt, which merges the assets, runs the resource compiler and writes the test configuration. The
 * remaining methods are file helpers shared by both steps.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build, run by maven-antrun with the JDK's single-file launcher.
 * "main": unpacks every AAR of target/aars/main (classes into target/classes), merges the assets and
 * compiles src/main/res with the AARs' res through Debian's aapt into R.java files and the resource
 * package that Robolectric reads, then writes Robolectric's test_config.properties.
 * "test": unpacks the AARs of target/aars/test (Robolectric's own) into target/test-classes.
 */
public class AndroidResources {
    /**
     * Passed to aapt with -I so references to framework resources can resolve.
     */
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Takes a package attribute value from a manifest's text, e.g. package="a.b" gives a.b; spaces
     * around the equals sign are allowed.
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        // Any mode other than main writes into test-classes; fewer than three arguments throw an
        // index error here or below.
        String mode = args[0];
        Path base = Path.of(args[1]).toAbsolutePath();
        Path target = Path.of(args[2]).toAbsolutePath();
        Path aarDir = target.resolve("aars").resolve(mode);
        Path classes = target.resolve(mode.equals("main") ? "classes" : "test-classes");
        Path exploded = target.resolve("aars").resolve("exploded-" + mode);
        Files.createDirectories(classes);
        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(aarDir)) {
            try (Stream<Path> s = Files.list(aarDir)) {
                // Sorted by path so the AARs unpack, and their res folders reach aapt, in the same
                // order on every run; a missing aars folder leaves the list empty.
                s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
            }
        }
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<Path> assetDirs = new ArrayList<>();
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) {
            resDirs.add(appRes);
        }
        Path appAssets = base.resolve("src/main/assets");
        if (Files.isDirectory(appAssets)) {
            assetDirs.add(appAssets);
        }
        for (Path aar : aars) {
            // Strips only a trailing .aar, so lib-1.0.aar unpacks into exploded-<mode>/lib-1.0.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = exploded.resolve(name);
            unzip(aar, dir);
            Path jar = dir.resolve("classes.jar");
            if (Files.exists(jar)) {
                // Jars unpack over one another with replacement, so a class present in two AARs
                // ends up as the copy from the later one in sorted order.
                unzip(jar, classes);
            }
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    for (Path lib : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                        unzip(lib, classes);
                    }
                }
            }
            Path res = dir.resolve("res");
            // A res folder holding only empty subfolders is skipped, so aapt gets no empty -S
            // folder.
            if (hasFiles(res)) {
                resDirs.add(res);
                // An AAR with resources must carry AndroidManifest.xml or readString throws; its
                // package is listed once even when several AARs share it.
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
            Path assets = dir.resolve("assets");
            if (hasFiles(assets)) {
                assetDirs.add(assets);
            }
        }
        if (mode.equals("main")) {
            aapt(base, target, resDirs, packages, assetDirs);
        }
    }

    private static void aapt(Path base, Path target, List<Path> resDirs, List<String> packages,
                             List<Path> assetDirs) throws Exception {
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path rDir = target.resolve("generated-sources/r");
        Path assets = target.resolve("merged-assets");
        Path apk = target.resolve("resources.ap_");
        Files.createDirectories(rDir);
        // The merged folder is rebuilt on each run, because copyTree never overwrites and would
        // otherwise keep assets from an earlier build.
        deleteTree(assets);
        Files.createDirectories(assets);
        // The app's own assets come first and win.
        for (Path dir : assetDirs) {
            copyTree(dir, assets);
        }
        // Prepended to the caller's list, so aapt also writes an R class in this package alongside
        // those of the AARs.
        packages.add(0, "com.lanvino.common");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK_RES));
        // Each resource folder becomes its own -S: the app's res first, then the AARs' in sorted
        // order.
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // Package names are joined with colons, e.g. a.b and c.d give a.b:c.d.
        cmd.addAll(List.of("-J", rDir.toString(), "--extra-packages", String.join(":", packages),
                "-A", assets.toString(), "-F", apk.toString(),
                "--min-sdk-version", "21", "--target-sdk-version", "29"));
        // inheritIO sends aapt's output to the build's own console; waitFor blocks until it exits,
        // and any non-zero code stops the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // Written under test-classes so it sits on the test classpath at
        // com/android/tools/test_config.properties, pointing at the manifest and the package aapt
        // just wrote.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.lanvino.voip\n");
    }

    private static boolean hasFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // True as soon as any regular file is found anywhere below dir.
            return s.anyMatch(Files::isRegularFile);
        }
    }

    private static void unzip(Path zip, Path to) throws IOException {
        try (InputStream in = Files.newInputStream(zip); ZipInputStream z = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                // Folder entries are skipped because parent folders are created per file;
                // module-info.class is dropped so the merged class folder carries no module
                // descriptor.
                if (e.isDirectory() || e.getName().equals("module-info.class")) {
                    continue;
                }
                // An entry whose normalized path would land outside the target folder, such as
                // ../x, is skipped.
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Copies the current entry's bytes from the zip stream, replacing any file already
                // there.
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                // Relativized to text so the path resolves under the destination even across file
                // systems; an existing file is kept, so the first folder copied wins.
                Path out = to.resolve(from.relativize(p).toString());
                if (!Files.exists(out)) {
                    Files.createDirectories(out.getParent());
                    Files.copy(p, out);
                }
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts every child before its parent, so each folder is already
            // empty when it is deleted.
            for (Path p : (Iterable<Path>) s.sorted((a, b) -> b.compareTo(a))::iterator) {
                Files.delete(p);
            }
        }
    }
}
