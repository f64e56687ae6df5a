// Stand-in for the NierVisualizer audio visualizer's renderer interface: a marker, nothing is drawn.
package me.bogerchan.niervisualizer.renderer;

public interface IRenderer {
}
