package com.zalnolin.touchpoint;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Runs the server replacement (stubs/server) as a process of its own on the port that
 * R.string.server_host names, as the app's server would run beside a phone. Each restart gives
 * a server with the data folder's state only.
 */
public final class LibraryServerProcess {
    private static final int PORT = 8642;
    /** The process started last; kept in a system property because each Robolectric sandbox has its own statics. */
    private static final String PID_PROPERTY = "libraryserver.pid";

    private LibraryServerProcess() {
    }

    public static synchronized void restart() throws Exception {
        restart(new File("stubs/server/data"));
    }

    /** Restarts the server on another data folder (e.g. a changed copy of stubs/server/data). */
    public static synchronized void restart(File data) throws Exception {
        stop();
        File classes = new File(System.getProperty("server.classes"));
        if (!new File(classes, "libraryserver/LibraryServer.class").exists()) {
            List<String> args = new ArrayList<>(List.of("-d", classes.getPath()));
            try (Stream<Path> sources = Files.walk(Path.of("stubs/server/src"))) {
                sources.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
            }
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
                throw new IllegalStateException("the server replacement does not compile");
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", classes.getPath(), "libraryserver.LibraryServer", String.valueOf(PORT), data.getPath())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(classes.getParentFile(), "server.log")))
                .start();
        System.setProperty(PID_PROPERTY, String.valueOf(process.pid()));
        long deadline = System.currentTimeMillis() + 60000;
        while (!answers()) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline)
                throw new IllegalStateException("the server replacement did not start: see server.log");
            Thread.sleep(50);
        }
    }

    /**
     * A copy of stubs/server/data, in a new temporary folder, with a text replaced in one of its
     * files, e.g. ("libraries/sample-library/index.json", "\"Getting started\"", "\"First steps\"").
     */
    public static File changedData(String file, String text, String replacement) throws IOException {
        Path from = Path.of("stubs/server/data");
        Path to = Files.createTempDirectory("server-data");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (!Files.isDirectory(path))
                    Files.copy(path, Files.createDirectories(to.resolve(from.relativize(path)).getParent())
                            .resolve(path.getFileName()));
            }
        }
        Path changed = to.resolve(file);
        String content = Files.readString(changed);
        if (!content.contains(text))
            throw new IllegalArgumentException(file + " holds no " + text);
        Files.writeString(changed, content.replace(text, replacement));
        return to.toFile();
    }

    public static synchronized void stop() throws InterruptedException {
        String pid = System.getProperty(PID_PROPERTY);
        if (pid != null) {
            ProcessHandle.of(Long.parseLong(pid)).ifPresent(p -> {
                p.destroy();
                p.onExit().join();
            });
            System.clearProperty(PID_PROPERTY);
        }
    }

    private static boolean answers() {
        try (Socket ignored = new Socket("localhost", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                stop();
            } catch (InterruptedException ignored) {
            }
        }));
    }
}
