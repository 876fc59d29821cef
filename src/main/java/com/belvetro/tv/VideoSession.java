/*
 * Runs the receive loop for one video stream: a configuration record replaces the format and
 * discards the decoder, while an access unit goes to a decoder built lazily from the first unit
 * after each change. Playback decides when to stop.
 */
package com.belvetro.tv;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Video receive loop: reads records, applies configuration changes and feeds
 * access units to the decoder.
 */
final class VideoSession {
  static final class Format {
    final int width;
    final int height;
    final int fps;

    /**
     * Validating before assignment means every Format has passed Frames.validateFormat.
     */
    Format(int width, int height, int fps) throws IOException {
      Frames.validateFormat(width, height, fps);
      this.width = width;
      this.height = height;
      this.fps = fps;
    }
  }

  interface ConfigurationParser {
    Format parse(String json) throws IOException;
  }

  interface Decoder {
    void feed(Frames.AccessUnit unit) throws IOException;
    void close();
  }

  interface Playback {
    boolean isActive();
    void onConfiguration(Format format);
    Decoder createDecoder(Format format,
        Frames.AccessUnit keyframe) throws IOException;
  }

  private VideoSession() {
  }

  static void receive(DataInputStream input, Format initialFormat, boolean acceptConfig,
      ConfigurationParser parser, Playback playback) throws IOException {
    Format currentFormat = initialFormat;
    Decoder decoder = null;
    long previousPts = -1;
    try {
      while (playback.isActive()) {
        Frames.Record record = Frames.readRecord(input, previousPts, acceptConfig);
        // Stop without handling the record once playback is no longer active.
        if (!playback.isActive()) return;
        if (record.configuration != null) {
          currentFormat = parser.parse(record.configuration);
          if (decoder != null) {
            decoder.close();
            decoder = null;
          }
          playback.onConfiguration(currentFormat);
          // Resets to the starting value, so the new segment is read as if no unit preceded it.
          previousPts = -1;
        } else {
          Frames.AccessUnit unit = record.unit;
          if (decoder == null) {
            // The first unit of each segment must pass validateSegmentStart and is both the
            // createDecoder keyframe and the first unit fed.
            Frames.validateSegmentStart(unit);
            decoder = playback.createDecoder(currentFormat, unit);
          }
          decoder.feed(unit);
          previousPts = unit.pts;
        }
      }
    } finally {
      // Runs on every exit, including early return and read or parse exceptions.
      if (decoder != null) decoder.close();
    }
  }
}
