// Stand-in for the NierVisualizer audio visualizer's columnar renderer: draws nothing.
package me.bogerchan.niervisualizer.renderer.columnar;

import me.bogerchan.niervisualizer.renderer.IRenderer;

public class ColumnarType1Renderer implements IRenderer {
}
