/*
 * Puts an off-screen browser into a Swing panel. The engine calls the render handler from
 * asRendering to get the view size, screen points, scale and cursor. Each painted frame comes in
 * through onPaint, which copies the pixels into a new image, publishes it in a volatile field and
 * asks Swing to repaint. paintComponent then draws the latest frame. Mouse, key and resize events
 * reach the browser only after attachBrowser has been called; before that they are dropped.
 */
package io.pelvenor.host.desktop.compose

import java.awt.Cursor
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.cef.browser.CefBrowser
import org.cef.browser.CefRendering
import org.cef.callback.CefDragData
import org.cef.handler.CefRenderHandler
import org.cef.handler.CefScreenInfo

/**
 * The macOS off-screen panel: the engine paints each frame into [asRendering]'s handler, and the
 * panel draws the latest one. Mouse and key input go to the attached browser.
 */
class JbrOsrPanel : JPanel() {
    /**
     * Volatile so that a frame set from the engine's paint callback is seen by the thread that
     * paints. Each frame replaces the whole image; an image is never changed after it is
     * published.
     */
    @Volatile private var frame: BufferedImage? = null
    /**
     * Null until attachBrowser is called; every listener below uses a safe call, so events that
     * arrive before then are dropped.
     */
    @Volatile private var browser: CefBrowser? = null

    private val handler = object : CefRenderHandler {
        // Clamped to at least 1x1, so a panel that has not been laid out yet (0x0) still reports a
        // usable view size.
        override fun getViewRect(browser: CefBrowser?) = Rectangle(0, 0, maxOf(width, 1), maxOf(height, 1))
        override fun getScreenInfo(browser: CefBrowser?, screenInfo: CefScreenInfo?) = false
        // The point is copied so the caller's point is never changed; it is only converted to
        // screen coordinates while the panel is showing, otherwise it is returned as it came in.
        override fun getScreenPoint(browser: CefBrowser?, viewPoint: Point): Point =
            Point(viewPoint).also { if (isShowing) SwingUtilities.convertPointToScreen(it, this@JbrOsrPanel) }
        // Uses the x scale of the screen's default transform, for example 2.0 on a display with
        // doubled pixels; falls back to 1.0 while the panel has no graphics configuration.
        override fun getDeviceScaleFactor(browser: CefBrowser?) = graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0
        override fun onPopupShow(browser: CefBrowser?, show: Boolean) = Unit
        override fun onPopupSize(browser: CefBrowser?, size: Rectangle?) = Unit
        override fun onPaint(browser: CefBrowser?, popup: Boolean, dirtyRects: Array<out Rectangle>?, buffer: ByteBuffer, width: Int, height: Int) {
            // Popup frames are ignored, so only the main view is ever drawn.
            if (popup) return
            // BGRA bytes read as little-endian ints are ARGB pixels.
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE)
            // duplicate leaves the engine buffer's position untouched. Exactly width*height ints
            // are copied, one per pixel, so an 800x600 frame copies 480000 ints.
            buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get((image.raster.dataBuffer as DataBufferInt).data, 0, width * height)
            // The image is published only after it is fully filled, so paintComponent never sees a
            // frame that is half copied.
            frame = image
            repaint()
        }
        override fun onCursorChange(browser: CefBrowser?, cursorType: Int): Boolean {
            // getPredefinedCursor throws for a number outside its range; in that case the default
            // cursor is used instead.
            cursor = runCatching { Cursor.getPredefinedCursor(cursorType) }.getOrDefault(Cursor.getDefaultCursor())
            return true
        }
        // Returning false declines drags that start in the page.
        override fun startDragging(browser: CefBrowser?, dragData: CefDragData?, mask: Int, x: Int, y: Int) = false
        override fun updateDragCursor(browser: CefBrowser?, operation: Int) = Unit
    }

    init {
        // Focusable so that key events can reach this panel's key listener.
        isFocusable = true
        val mouse = object : MouseAdapter() {
            // The click takes focus first, so the key presses that follow go to this panel and on
            // to the browser.
            override fun mousePressed(e: MouseEvent) { requestFocusInWindow(); browser?.sendMouseEvent(e) }
            override fun mouseReleased(e: MouseEvent) { browser?.sendMouseEvent(e) }
            override fun mouseMoved(e: MouseEvent) { browser?.sendMouseEvent(e) }
            override fun mouseDragged(e: MouseEvent) { browser?.sendMouseEvent(e) }
            override fun mouseWheelMoved(e: MouseWheelEvent) { browser?.sendMouseWheelEvent(e) }
        }
        // One MouseAdapter serves all three registrations because it implements the click, motion
        // and wheel listener interfaces.
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
        addMouseWheelListener(mouse)
        addKeyListener(object : KeyListener {
            override fun keyTyped(e: KeyEvent) { browser?.sendKeyEvent(e) }
            override fun keyPressed(e: KeyEvent) { browser?.sendKeyEvent(e) }
            override fun keyReleased(e: KeyEvent) { browser?.sendKeyEvent(e) }
        })
        addComponentListener(object : ComponentAdapter() {
            // Passes every new panel size on to the browser.
            override fun componentResized(e: ComponentEvent) { browser?.wasResized(width, height) }
        })
    }

    /**
     * Wraps the handler and this panel together; the engine uses this when it creates a browser.
     */
    fun asRendering(): CefRendering.CefRenderingWithHandler = CefRendering.CefRenderingWithHandler(handler, this)

    fun attachBrowser(cb: CefBrowser) {
        browser = cb
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        // Draws the frame at its pixel size from the top-left corner; until the first frame
        // arrives only the background is painted.
        frame?.let { g.drawImage(it, 0, 0, null) }
    }
}
