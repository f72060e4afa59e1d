/*
 * Starts the game client: it parses command-line flags, may begin a server login in the
 * background, then opens an OpenGL 3.3 core window through GLFW. From there it either runs a
 * render loop or, given a screenshot path, clears one hidden frame, saves it as PNG and exits. The
 * login runs on a virtual thread and publishes its GameClient through the volatile net field only
 * once login succeeds. The render loop on the main thread then pumps that client every frame and
 * writes netStatus, which the window title shows. GLFW and the client are shut down together on
 * every exit path.
 */
package ru.zenlevik.client;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.system.MemoryUtil.NULL;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;

import ru.zenlevik.client.game.GameClient;
import ru.zenlevik.common.SkoxProtocol;

public final class ClientMain {

    public static final String VERSION = "0.1.0";

    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;

    /**
     * Written by both the login thread and the render loop and read for the title, so it is
     * volatile and each frame sees the latest text.
     */
    private static volatile String netStatus = "без сервера";
    /**
     * Stays null until login finishes and goes back to null when the connection drops, so each
     * reader copies it into a local once and checks that copy.
     */
    private static volatile GameClient net;

    public static void main(String[] args) {
        String shotPath = null;
        String server = null;
        String username = System.getProperty("user.name", "player");
        String token = null;
        String web = null;
        // Each flag takes the argument after it, so the loop index skips that value; unknown
        // arguments, and a flag with no value after it, are reported and ignored.
        for (int i = 0; i < args.length; i++) {
            if (i + 1 == args.length && args[i].startsWith("--")) {
                System.err.println("нет значения у аргумента: " + args[i]);
                break;
            }
            switch (args[i]) {
                case "--shot" -> shotPath = args[++i];
                case "--server" -> server = args[++i];
                case "--username" -> username = args[++i];
                case "--token" -> token = args[++i];
                case "--web" -> web = args[++i];
                default -> System.err.println("неизвестный аргумент: " + args[i]);
            }
        }

        // Screenshot mode never connects, so the captured frame does not depend on a server.
        if (server != null && shotPath == null) {
            startNetwork(server, username, token, web);
        }
        if (!glfwInit()) {
            throw new IllegalStateException("GLFW не инициализировался (нет дисплея?)");
        }
        try {
            glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
            glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
            glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
            glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
            // A screenshot is read from a window that is never shown on screen.
            glfwWindowHint(GLFW_VISIBLE, shotPath == null ? GLFW_TRUE : GLFW_FALSE);
            glfwWindowHint(GLFW_RESIZABLE, GLFW_TRUE);

            long window = glfwCreateWindow(WIDTH, HEIGHT, "SKOX Industry " + VERSION, NULL, NULL);
            if (window == NULL) {
                throw new IllegalStateException("окно не создалось (нет OpenGL 3.3?)");
            }
            glfwMakeContextCurrent(window);
            // One buffer swap per display refresh, which paces the render loop.
            glfwSwapInterval(1);
            // Must follow glfwMakeContextCurrent, because LWJGL binds GL functions to the context
            // current on this thread and no GL call works before that.
            GL.createCapabilities();

            System.out.println("SKOX client " + VERSION
                    + " | GL: " + glGetString(GL_VERSION)
                    + " | " + glGetString(GL_RENDERER));

            glClearColor(0.101960786f, 0.11372549f, 0.12941177f, 1.0f);
            if (shotPath != null) {
                glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
                // Waits until the clear has actually finished, so the pixel read in screenshot
                // sees the cleared frame.
                glFinish();
                screenshot(shotPath);
            } else {
                long lastTitleAt = 0L;
                while (!glfwWindowShouldClose(window)) {
                    glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
                    tickNetwork();
                    long now = System.currentTimeMillis();
                    // The title is refreshed at most once every 500 ms even though the loop runs
                    // every frame.
                    if (now - lastTitleAt > 500) {
                        lastTitleAt = now;
                        glfwSetWindowTitle(window, "SKOX Industry " + VERSION + " — " + netStatus);
                    }
                    glfwSwapBuffers(window);
                    glfwPollEvents();
                    if (glfwGetKey(window, GLFW_KEY_ESCAPE) == GLFW_PRESS) {
                        glfwSetWindowShouldClose(window, true);
                    }
                }
            }
            glfwDestroyWindow(window);
        } finally {
            // Runs even when window creation throws, so GLFW is always terminated; a client
            // published by the login thread is closed after it.
            glfwTerminate();
            GameClient client = net;
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Splits "host:port" at the last colon, so "game:4000" gives host game and port 4000; with no
     * colon, or only a leading one, the whole string is the host and the protocol's default port
     * is used. Parsing happens on the caller's thread, so a non-numeric port throws
     * NumberFormatException out of main before any window opens.
     */
    private static void startNetwork(String server, String username, String token, String web) {
        String host = server;
        int port = SkoxProtocol.DEFAULT_PORT;
        int colon = server.lastIndexOf(':');
        if (colon > 0) {
            host = server.substring(0, colon);
            port = Integer.parseInt(server.substring(colon + 1));
        }
        // The lambda needs effectively final copies of host and port.
        String finalHost = host;
        int finalPort = port;
        netStatus = "подключение к " + host + ":" + port + "…";

        Thread.startVirtualThread(() -> {
            try {
                GameClient client = GameClient.connect(finalHost, finalPort);
                try {
                    client.login(username, token, web, 15_000L);
                } catch (Exception e) {
                    // A client that did not get in is never published, so it is closed here.
                    client.close();
                    throw e;
                }
                // Published only after login returns, so tickNetwork never pumps a client that is
                // still in the handshake.
                net = client;
                System.out.println("в игре: " + username + ", чанков " + client.chunkCount()
                        + ", игроков рядом " + client.players().size());
            } catch (Exception e) {
                netStatus = "не вошли: " + e.getMessage();
                System.err.println("сеть: " + e.getMessage());
            }
        });
    }

    /**
     * Runs once per frame on the main thread. An IOException from pump, including the server's own
     * disconnect, closes and drops the client, so later frames return at once and the status keeps
     * the error text.
     */
    private static void tickNetwork() {
        GameClient client = net;
        if (client == null) {
            return;
        }
        try {
            client.pump();
            netStatus = "в игре: чанков " + client.chunkCount()
                    + ", игроков рядом " + client.players().size();
        } catch (IOException e) {
            netStatus = "связь потеряна: " + e.getMessage();
            client.close();
            net = null;
        }
    }

    /**
     * glReadPixels returns rows bottom-up while BufferedImage row 0 is the top, so image row y
     * reads GL row HEIGHT-1-y. For y=0, x=0 the offset is 719*1280*4 = 3681280, and alpha is
     * dropped.
     */
    private static void screenshot(String path) {
        // Four bytes per RGBA pixel: 1280*720*4 = 3686400 bytes.
        ByteBuffer pixels = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 4);
        glReadBuffer(GL_BACK);
        glReadPixels(0, 0, WIDTH, HEIGHT, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int i = ((HEIGHT - 1 - y) * WIDTH + x) * 4;
                int r = pixels.get(i) & 0xFF;
                int g = pixels.get(i + 1) & 0xFF;
                int b = pixels.get(i + 2) & 0xFF;
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        try {
            ImageIO.write(image, "png", new File(path));
            System.out.println("скриншот: " + path);
        } catch (IOException e) {
            // Rethrown unchecked so main fails, while its finally block still terminates GLFW.
            throw new RuntimeException("скриншот не записался", e);
        }
    }
}
