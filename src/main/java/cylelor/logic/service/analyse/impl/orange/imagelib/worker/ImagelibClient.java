package cylelor.logic.service.analyse.impl.orange.imagelib.worker;

import com.sun.jna.Native;

import cylelor.CylelorConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs the native Imagelib in a separate JVM and drives it over a TCP
 * connection on a loopback port, so a crash of the native code doesn't take down this JVM.
 */
@Component
public class ImagelibClient {

    /** Only data objects of our own protocol are accepted on the pipe, everything else is refused. */
    private static final String PROTOCOL_PACKAGE = ImagelibResponse.class.getName().substring(0, ImagelibResponse.class.getName().lastIndexOf('.'));

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** Main class of the worker; the regular worker by default, tests could provide another one. */
    private final Class<?> workerMainClass;

    private final CylelorConfiguration.ImagelibWorker settings;

    /** Keys of inputs that crashed the worker. */
    private final Set<String> crashedKeys = ConcurrentHashMap.newKeySet();

    /** Volatile because {@link #shutdown()} may run on another thread. */
    private volatile Process process;

    private volatile boolean closed;

    /** Fetched from the worker on first use, then cached. */
    private volatile String version;

    /** Changed only within the synchronized {@link #call(String, ImagelibRequest)}. */
    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;

    @Autowired
    public ImagelibClient(CylelorConfiguration configuration) {
        this(ImagelibWorkerMain.class, configuration.getImagelib());
    }

    /** Test (or custom) constructor, which provides its own worker main class and configuration. */
    public ImagelibClient(Class<?> workerMainClass, CylelorConfiguration.ImagelibWorker settings) {
        this.workerMainClass = workerMainClass;
        this.settings = settings;
    }

    /** Asks the worker for the library version once and caches it. */
    public String getVersion() {
        if (version == null) {
            version = call(null, ImagelibRequest.version()).version;
        }
        return version;
    }

    /**
     * Runs a request in the worker JVM, single request single response.
     *
     * @param crashKey Identifies the input; once it crashed the worker, later calls with the same key fail at once. Null skips this.
     * @throws ImagelibCrashedException The worker crashed, didn't answer within the timeout, or the local connection broke.
     * @throws ImagelibUnavailableException The worker didn't start, or the client is shut down.
     * @throws IllegalStateException The worker itself reported an error.
     */
    public synchronized ImagelibResponse call(String crashKey, ImagelibRequest request) {
        // The known-crash check comes before ensureStarted, so an input that already killed the
        // worker fails at once without starting a new worker.
        if (crashKey != null && crashedKeys.contains(crashKey)) {
            throw new ImagelibCrashedException("Imagelib crashed on '" + crashKey + "' before, skipping " + request.getOp());
        }
        // This restarts a worker that died while idle, and throws ImagelibUnavailableException
        // once the client is shut down.
        ensureStarted();
        ImagelibResponse response;
        try {
            // `reset' drops the stream's back references, so the sent objects aren't kept in memory on the persistent connection.
            out.writeObject(request);
            out.reset();
            out.flush();

            // The stream filter set in handshake applies here. A response holding a class from
            // outside the protocol package fails with an IOException and is handled like a crash.
            response = (ImagelibResponse) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A crash shows up as a sudden EOF on the connection, a hang as a read timing out after SO_TIMEOUT.
            int exitCode = stopWorker();
            // shutdown kills the process while a call may be blocked in readObject. That shows up
            // here as an IOException, and it must not mark the input as crashing.
            if (closed) {
                throw new ImagelibUnavailableException("Imagelib worker was stopped during shutdown", e);
            }
            if (crashKey != null) {
                crashedKeys.add(crashKey);
            }
            String reason = e instanceof SocketTimeoutException
                ? "didn't answer within " + settings.getCallTimeoutSeconds() + "s" : "crashed";
            String message = "Imagelib worker " + reason + " (exit code " + exitCode + ") on " + request.getOp()
                + (crashKey != null ? " for '" + crashKey + "'" : "");
            logger.error(message, e);
            throw new ImagelibCrashedException(message, e);
        }
        // An exception inside the worker's handler comes back as an error text. The worker stays
        // alive and the key isn't recorded.
        if (response.error != null) {
            throw new IllegalStateException("Imagelib " + request.getOp() + " failed: " + response.error);
        }
        return response;
    }

    @PreDestroy
    public void shutdown() {
        // The flag is set before the kill so that a call blocked in readObject reports
        // unavailability rather than a crash. This method isn't synchronized, so it can end a
        // running call.
        closed = true;
        Process p = process;
        if (p != null) {
            p.destroyForcibly();
        }
    }

    private void ensureStarted() {
        if (closed) {
            throw new ImagelibUnavailableException("Imagelib client is shut down");
        }
        // socket is null after stopWorker or after a start that failed.
        if (process != null && process.isAlive() && socket != null) {
            return;
        }
        if (process != null) {
            // The worker died between calls: restart it.
            logger.warn("Imagelib worker died while idle (exit code " + stopWorker() + "), restarting it");
        }
        startWorker();
    }

    /**
     * Starts the worker and connects to it over a loopback port, guarded by a random token.
     */
    private void startWorker() {
        String token = UUID.randomUUID().toString();
        // Port 0 picks a free port. The backlog of 1 and the loopback binding keep the listener
        // local. Closing the listener at the end of the try doesn't close the accepted socket.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<String> command = buildCommand(server.getLocalPort(), token);
            // The token is the last argument and stays out of the log.
            logger.info("Starting Imagelib worker: " + command.subList(0, command.size() - 1));
            process = new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT) // The worker's (and native) output goes to this process' output.
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
            // A shutdown that ran before process was set killed nothing, so this worker is stopped here.
            if (closed) {
                stopWorker();
                throw new ImagelibUnavailableException("Imagelib client is shut down");
            }

            // nanoTime is monotonic, so changes to the wall clock don't move the deadline.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(settings.getStartTimeoutSeconds());
            while (true) {
                long remainingMillis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                // A worker that exited early fails at once instead of waiting for the whole start
                // timeout. This check also stops remainingMillis from reaching 0, which
                // setSoTimeout would take as "wait forever".
                if (remainingMillis <= 0 || !process.isAlive()) {
                    int exitCode = stopWorker();
                    throw new ImagelibUnavailableException("Imagelib worker didn't connect within " + settings.getStartTimeoutSeconds()
                        + "s (exit code " + exitCode + ")");
                }
                // A short accept timeout, so a worker dying during startup is noticed.
                server.setSoTimeout((int) Math.min(remainingMillis, 1000));
                Socket candidate;
                try {
                    candidate = server.accept();
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // The handshake gets the remaining start time as its read timeout, so a silent
                // connector can't hold the start past the deadline. A refused candidate is closed
                // and accepting goes on.
                if (handshake(candidate, token, remainingMillis)) {
                    // From here on, each read in call is limited to the call timeout. A slower
                    // answer throws SocketTimeoutException.
                    socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(settings.getCallTimeoutSeconds()));
                    logger.info("Imagelib worker started");
                    return;
                }
                closeQuietly(candidate);
            }
        } catch (IOException e) {
            // This kills the process if it was already started before the IOException.
            stopWorker();
            throw new ImagelibUnavailableException("Couldn't start Imagelib worker", e);
        }
    }

    /** Strangers on loopback are refused by the token, and they cannot push serialized data over either. */
    private boolean handshake(Socket candidate, String token, long timeoutMillis) {
        try {
            candidate.setSoTimeout((int) timeoutMillis);
            candidate.setTcpNoDelay(true);
            ObjectOutputStream candidateOut = new ObjectOutputStream(new BufferedOutputStream(candidate.getOutputStream()));
            // The ObjectInputStream constructor blocks until it reads the peer's header. Both
            // sides write their header first, so neither waits on the other.
            candidateOut.flush(); // The serialisation stream header should be sent out, so the worker can create its ObjectInputStream.

            // A peer that doesn't send a serialization header fails here with an IOException and
            // is refused.
            ObjectInputStream candidateIn = new ObjectInputStream(new BufferedInputStream(candidate.getInputStream()));
            // The token is read as plain UTF data before any object is read.
            if (!token.equals(candidateIn.readUTF())) {
                logger.warn("Rejected connection with wrong token on Imagelib worker port");
                return false;
            }
            // The filter must be set before the first readObject, because the stream refuses a
            // filter after objects have been read. The pattern allows classes of the protocol
            // package, nested classes included, and rejects everything else.
            candidateIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter(PROTOCOL_PACKAGE + ".*;!*"));

            socket = candidate;
            out = candidateOut;
            in = candidateIn;
            return true;
        } catch (IOException e) {
            logger.warn("Handshake with Imagelib worker failed", e);
            return false;
        }
    }

    private List<String> buildCommand(int port, String token) {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // The order matters: JVM options, then -cp, then the main class. Everything after the main
        // class becomes program arguments, and the worker reads the port as args[0] and the token
        // as args[1].
        command.addAll(settings.getWorkerJvmArgs());
        // Pass on the native library paths of this JVM.
        for (String property : new String[] {"jna.library.path", "java.library.path"}) {
            String value = System.getProperty(property);
            if (value != null) {
                command.add("-D" + property + "=" + value);
            }
        }
        command.add("-cp");
        command.add(buildClasspath());
        command.add(workerMainClass.getName());
        command.add(String.valueOf(port));
        command.add(token);
        return command;
    }

    /** Both the given worker main class and the default worker have to be on the classpath, along with JNA. */
    private String buildClasspath() {
        // The LinkedHashSet drops the entries that repeat when classes share a jar or directory,
        // and keeps the given worker class first.
        Set<String> entries = new LinkedHashSet<>();
        entries.add(codeSourcePath(workerMainClass));
        entries.add(codeSourcePath(ImagelibWorkerMain.class));
        entries.add(codeSourcePath(Native.class));
        return String.join(File.pathSeparator, entries);
    }

    private String codeSourcePath(Class<?> clazz) {
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
        if (codeSource == null || codeSource.getLocation() == null) {
            throw new ImagelibUnavailableException("Can't determine the location of " + clazz.getName());
        }

        // Only plain files or directories can go on the classpath.
        Path path;
        try {
            // toURI decodes escaped characters such as spaces. Paths.get fails for locations that
            // aren't on the default file system.
            path = Paths.get(codeSource.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException | FileSystemNotFoundException e) {
            throw new ImagelibUnavailableException("Location of " + clazz.getName() + " is no plain file or directory (unexploded war?): "
                + codeSource.getLocation(), e);
        }
        if (!Files.exists(path)) {
            throw new ImagelibUnavailableException("Location of " + clazz.getName() + " doesn't exist: " + path);
        }
        return path.toString();
    }

    /**
     * Closes the whole connection and terminates the worker JVM for sure.
     *
     * @return The exit code of the worker, -1 if already stopped, still alive after the forcible termination, or interrupted.
     */
    private int stopWorker() {
        // Nulling socket makes ensureStarted start a new worker on the next call.
        closeQuietly(socket);
        socket = null;
        out = null;
        in = null;

        Process p = process;
        process = null;
        if (p == null) {
            return -1;
        }
        p.destroyForcibly();
        try {
            // If the process is still alive after 10 s, -1 is returned instead of blocking
            // further.
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                return -1;
            }
            return p.exitValue();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the exit code is reported as -1.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private void closeQuietly(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException e) {
            // Nothing to do, the connection is given up anyway.
        }
    }
}
