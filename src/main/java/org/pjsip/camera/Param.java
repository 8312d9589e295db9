package org.pjsip.camera;

/**
 * Capture and encode parameters of SCCamera: preview size, ImageFormat of the preview frames,
 * frames per second times 1000, bitrate in kbit/s, the display rotation of the local preview and
 * the rotation applied to the frames sent (front and back camera; 0, 90 or -90).
 */
public class Param {
    public int width;
    public int height;
    public int format;
    public int fps1000;
    public int bitrate;
    public int frontRotate;
    public int backRotate;
    public int frontsRotate;
    public int backsRotate;
}
