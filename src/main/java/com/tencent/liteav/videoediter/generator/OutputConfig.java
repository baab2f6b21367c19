/*
 * Keeps one output path in a single shared instance: getInstance returns the same object each
 * time, so a path set once is seen by every later reader. It is null until set.
 */
package com.tencent.liteav.videoediter.generator;

/**
 * Where an export is written.
 */
public class OutputConfig {
    private static final OutputConfig INSTANCE = new OutputConfig();
    private String outputPath;

    public static OutputConfig getInstance() {
        return INSTANCE;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }
}
