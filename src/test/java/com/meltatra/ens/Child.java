package com.meltatra.ens;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A child java process of a test: a stand-in from stubs/ or one of the
 * programs, its output gathered so that the test can wait for it.
 */
public class Child {

    public final Process process;

    /** The port of a started ENS stand-in. */
    public int port;

    final StringBuffer _output = new StringBuffer();

    public Child(File dir, String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/java";
        System.arraycopy(args, 0, command, 1, args.length);
        process = new ProcessBuilder(command).directory(dir)
            .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Thread pump = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                for (int b; (b = in.read()) != -1;) {
                    _output.append((char) b);
                }
            }
            catch (IOException e) {
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    /** Runs a main class of the project on the tests' class path. */
    public static Child program(File dir, String mainClass, String... args)
        throws IOException {
        String[] all = new String[args.length + 4];
        all[0] = "-Dfile.encoding=UTF-8";
        all[1] = "-cp";
        all[2] = System.getProperty("java.class.path");
        all[3] = mainClass;
        System.arraycopy(args, 0, all, 4, args.length);
        return new Child(dir, all);
    }

    /** Starts stubs/EnsServer.java on a free port and waits until it listens. */
    public static Child ensServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Child server = new Child(null, "stubs/EnsServer.java", "" + port);
        server.port = port;
        server.awaitPort(port);
        return server;
    }

    public void awaitPort(int port) throws Exception {
        for (long end = System.currentTimeMillis() + 30000;
            System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            }
            catch (IOException e) {
            }
        }
        fail("nothing listens on " + port + ":\n" + _output);
    }

    public String output() {
        return _output.toString();
    }

    public int count(String text) {
        String out = output();
        int n = 0;
        for (int i = out.indexOf(text); i != -1; i = out.indexOf(text, i + 1)) {
            n++;
        }
        return n;
    }

    /** Waits until text has been printed at least times times. */
    public void await(String text, int times) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000;
            System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (count(text) >= times) {
                return;
            }
        }
        fail("waited for " + times + " x \"" + text + "\" in:\n" + output());
    }

    public void send(String line) throws IOException {
        process.getOutputStream().write((line + "\n").getBytes());
        process.getOutputStream().flush();
    }

    public void stop() {
        process.destroy();
    }
}
