package io.qualetor.kycamera.Utils.socket;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import standin.device.XRHCameraDevice;

/** A stand-in XRH camera on device.ip for tests, and a fresh UDPManager. */
public final class XRHTestCamera {
    private XRHTestCamera() {
    }

    /**
     * Resolutions 1920X1080, 1280X720 (current), 2 cameras, battery and light 100, degree 30; its
     * frame is 400x300 of noise, a JPEG above 60 KB that goes in pieces.
     */
    public static XRHCameraDevice start(String model) throws IOException {
        File frames = Files.createDirectories(Paths.get("target", "xrh-frames")).toFile();
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int i = 0; i < 400 * 300; i++) {
            image.setRGB(i % 400, i / 400, random.nextInt());
        }
        ImageIO.write(image, "jpg", new File(frames, "1.jpg"));
        XRHCameraDevice camera = new XRHCameraDevice(model, Arrays.asList("1920X1080", "1280X720"), "1280X720",
                2, 0, 100, 30, 100, frames);
        camera.start();
        return camera;
    }

    /** Ends the manager that earlier tests left, so the next getInstance makes a new one. */
    public static void resetManager() {
        UDPManager.release();
    }
}
