package ru.zenlevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display: CI runs it under xvfb-run. */
class ClientShotTest {

    @Test
    void shotWritesTheClearedFrame(@TempDir Path dir) throws Exception {
        File png = dir.resolve("out.png").toFile();
        ClientMain.main(new String[] {"--shot", png.getPath()});
        BufferedImage image = ImageIO.read(png);
        assertEquals(1280, image.getWidth());
        assertEquals(720, image.getHeight());
        // glClearColor(0.10196, 0.11373, 0.12941) is #1A1D21.
        for (int[] p : new int[][] {{0, 0}, {640, 360}, {1279, 719}}) {
            assertEquals(0x1A1D21, image.getRGB(p[0], p[1]) & 0xFFFFFF);
        }
    }
}
