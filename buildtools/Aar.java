/*
 * Unpacks the AAR files listed in target/aars-main.txt and target/aars-test.txt, then runs aapt
 * over the collected resources. Each archive is extracted once under target/aars, and its jars are
 * extracted into target/classes or target/test-classes. For the main scope only, main also
 * collects each archive's res and assets directories and the packages that need their own R class.
 * It then merges assets and builds one aapt command. pkg, unzip, copy and delete are its helpers,
 * and every relative path assumes the project directory is the working directory.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/** Unpacks AAR dependencies and runs aapt. Usage: java buildtools/Aar.java LOCAL_REPO (from the project dir). */
public class Aar {
    static final Path T = Paths.get("target");

    public static void main(String[] a) throws Exception {
        Path repo = Paths.get(a[0]).toAbsolutePath().normalize();
        List<Path> res = new ArrayList<>(), assets = new ArrayList<>();
        Set<String> pkgs = new LinkedHashSet<>();
        String app = pkg(Paths.get("src/main/AndroidManifest.xml"));
        for (String scope : new String[] {"main", "test"}) {
            // Each list file holds one classpath-style string of AAR paths, separated by
            // File.pathSeparator. A missing or blank file gives zero archives for that scope.
            Path list = T.resolve("aars-" + scope + ".txt"), out = T.resolve(scope.equals("main") ? "classes" : "test-classes");
            String cp = Files.exists(list) ? Files.readString(list).trim() : "";
            for (String f : cp.isEmpty() ? new String[0] : cp.split(File.pathSeparator)) {
                Path aar = Paths.get(f).toAbsolutePath().normalize();
                // Worked example: repo/com/example/lib/1.0/lib-1.0.aar has parent
                // com/example/lib/1.0, so n=4 and name is "com.example/lib-1.0". A parent with
                // only two names gets the prefix "x".
                Path rel = aar.startsWith(repo) ? repo.relativize(aar.getParent()) : aar.getParent();
                int n = rel.getNameCount();
                String name = (n > 2 ? rel.subpath(0, n - 2).toString().replace(File.separatorChar, '.') : "x")
                        + "/" + rel.getName(n - 2) + "-" + rel.getName(n - 1);
                Path dir = T.resolve("aars").resolve(name);
                // The marker is created only after unzip returns. An extraction that threw leaves
                // no marker and is redone on the next run.
                if (!Files.exists(dir.resolve(".done"))) {
                    unzip(Files.newInputStream(aar), dir);
                    Files.createFile(dir.resolve(".done"));
                }
                List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
                if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
                // Jars are re-extracted on every run with REPLACE_EXISTING. A jar missing from the
                // archive, such as an absent classes.jar, is skipped.
                for (Path j : jars) if (Files.exists(j)) unzip(Files.newInputStream(j), out);
                if (!scope.equals("main")) continue;
                if (Files.isDirectory(dir.resolve("res"))) res.add(dir.resolve("res"));
                if (Files.isDirectory(dir.resolve("assets"))) assets.add(dir.resolve("assets"));
                Path rtxt = dir.resolve("R.txt");
                String p = pkg(dir.resolve("AndroidManifest.xml"));
                // A package is added only when the archive has a non-empty R.txt and a package
                // different from the app's own. The LinkedHashSet drops duplicates and keeps
                // first-seen order for --extra-packages.
                if (Files.exists(rtxt) && Files.size(rtxt) > 0 && !p.equals(app)) pkgs.add(p);
            }
        }
        Path merged = T.resolve("merged-assets"), gen = T.resolve("generated-sources/r");
        // The merged directory is rebuilt from scratch, so assets removed from a source do not
        // linger.
        delete(merged);
        Files.createDirectories(merged);
        Files.createDirectories(gen);
        // Later copies overwrite earlier ones. For archives A then B, the copy order is B, A,
        // project, so A beats B and src/main/assets beats every archive.
        Collections.reverse(assets);
        assets.add(Paths.get("src/main/assets"));
        for (Path d : assets) if (Files.isDirectory(d)) copy(d, merged);
        // The AAPT environment variable replaces the default "aapt" executable.
        List<String> cmd = new ArrayList<>(List.of(System.getenv().getOrDefault("AAPT", "aapt"),
                "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk"));
        if (Files.isDirectory(Paths.get("src/main/res"))) cmd.addAll(List.of("-S", "src/main/res"));
        for (Path r : res) cmd.addAll(List.of("-S", r.toString()));
        cmd.addAll(List.of("-A", merged.toString(), "-J", gen.toString(), "-F", T.resolve("resources.ap_").toString()));
        if (!pkgs.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
        // inheritIO sends aapt's output to this console. A non-zero exit prints the full command
        // and exits with the same code.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) {
            System.err.println("aapt failed (" + rc + "): " + String.join(" ", cmd));
            System.exit(rc);
        }
    }

    static String pkg(Path manifest) throws IOException {
        // Only the first package="..." attribute in the manifest text is used. A manifest without
        // one makes main fail with an IOException.
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IOException("no package in " + manifest);
        return m.group(1);
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                Path p = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dir are skipped. Every jar's
                // META-INF/MANIFEST.MF is also skipped, so the shared output directory gets none
                // from them.
                if (!p.startsWith(dir) || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                // Files.copy reads the ZipInputStream only up to the end of the current entry.
                Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                // Files.walk yields from itself first, so each directory is created before
                // anything inside it is copied.
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void delete(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            // Reverse path order puts children before their parents, so every directory is already
            // empty when it is deleted.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
