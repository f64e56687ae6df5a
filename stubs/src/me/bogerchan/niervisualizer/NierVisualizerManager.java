// Stand-in for the NierVisualizer audio visualizer manager: draws nothing; only tracks its state
// (session id, surface, renderers, running/paused/released).
package me.bogerchan.niervisualizer;

import android.view.SurfaceView;

import me.bogerchan.niervisualizer.renderer.IRenderer;

public class NierVisualizerManager {
    public int audioSessionId;
    public SurfaceView surfaceView;
    public IRenderer[] renderers;
    public boolean running;

    // 0 = 成功
    public int init(int audioSessionId) {
        this.audioSessionId = audioSessionId;
        return 0;
    }

    public void start(SurfaceView view, IRenderer[] renderers) {
        this.surfaceView = view;
        this.renderers = renderers;
        running = true;
    }

    public void pause() {
        running = false;
    }

    public void resume() {
        running = surfaceView != null;
    }

    public void release() {
        running = false;
        surfaceView = null;
        renderers = null;
    }
}
