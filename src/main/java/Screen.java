import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The whole lights screen. Also re-applies the light level every 1.5 s
 * while running and shown.
 */
class Screen extends Canvas implements Runnable {

    // Key codes and graphics/font constants.
    static final int K0      = Canvas.KEY_NUM0;
    static final int K1      = Canvas.KEY_NUM1;
    static final int K2      = Canvas.KEY_NUM2;
    static final int K5      = Canvas.KEY_NUM5;
    static final int K8      = Canvas.KEY_NUM8;
    static final int KSTAR   = Canvas.KEY_STAR;
    static final int KPOUND  = Canvas.KEY_POUND;
    static final int HC      = Graphics.HCENTER;
    static final int BOT     = Graphics.BOTTOM;
    static final int FSYS    = Font.FACE_SYSTEM;
    static final int BIG     = Font.SIZE_LARGE;

    private final EOLLights app;
    private int level = 0;        // 0 off .. 100 full
    private int last  = 50;
    private boolean running;
    private boolean ok = true;
    private Thread th;

    Screen(EOLLights a) { app = a; setFullScreenMode(true); }

    void start() {
        running = true;
        apply();                                  // turn light on now
        // After stop() or hideNotify() clears th, a new thread is made; the old one sees th != me
        // and exits after its sleep.
        if (th == null) { th = new Thread(this); th.start(); }
    }

    void stop() { running = false; th = null; }

    private void apply() {
        ok = EOLLights.light(level);
        repaint();
    }

    public void run() {
        Thread me = Thread.currentThread();
        // The loop runs only while this thread is still the current th, so a thread from an
        // earlier start ends on its own.
        while (running && th == me) {
            try { Thread.sleep(1500); } catch (InterruptedException e) {}
            // Checked again after the sleep, so a stop() or hide during the sleep does not reapply a
            // dim level over the full light set on pause or hide.
            if (running && th == me) EOLLights.light(level);   // keep it alive
        }
    }

    protected void showNotify() { if (running) start(); }
    /**
     * Another screen is on top, so stop the refresh and restore full light rather than leave the
     * phone dark.
     */
    protected void hideNotify() { th = null; EOLLights.light(100); }

    protected void keyPressed(int key) {
        int ga = 0;
        // getGameAction may throw for key codes it does not know; ga then stays 0 and only the raw
        // key code is matched.
        try { ga = getGameAction(key); } catch (Exception e) {}

        // Exit is checked first, so star and pound work even when the light is off.
        if (key == KSTAR || key == KPOUND) { app.quit(); return; }

        // 8 and DOWN are left out so they only lower the level, which is already 0 and stays
        // there.
        if (level == 0 && key != K8 && ga != DOWN) {
            level = last; apply(); return;     // any key but 8/DOWN turns it on
        }
        if (key == K5 || ga == FIRE) {
            // Saves the current level so the next 5 or FIRE brings it back.
            if (level > 0) { last = level; level = 0; }   // toggle
            else level = last;
        } else if (key == K2 || ga == UP) {           // brighter
            level = Math.min(100, level + 10);
        } else if (key == K8 || ga == DOWN) {         // darker
            level = Math.max(0, level - 10);
        } else if (key == K0) {
            level = 10;                                   // night
        } else if (key == K1) {
            level = 100;                                  // full
        }
        // last always holds the most recent nonzero level; it starts at 50 before any key.
        if (level > 0) last = level;
        apply();
    }

    /**
     * A tap on the screen does the same as 5: light off or on.
     */
    protected void pointerPressed(int x, int y) { keyPressed(K5); }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        if (level == 0) {
            g.setColor(0x202020);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                   Font.SIZE_SMALL));
            g.drawString("any key = light on", w / 2, h - 4, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }

        g.setColor(0x0A4F93);
        g.fillRect(0, 0, w, h / 5);

        g.setColor(0x3D8FE0);
        g.fillRect(0, 0, w, h / 10);

        Font head = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                 w < 170 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        Font body = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        g.setFont(head);
        g.setColor(0xFFFFFF);
        g.drawString("EOL Lights", w / 2, h / 10 - head.getHeight() / 2 + 2,
                     Graphics.TOP | Graphics.HCENTER);

        // level bar
        int bx = w / 8, bw = w - 2 * bx, by = h / 5 + h / 10;
        int bh = Math.max(10, h / 14);
        g.setColor(0x333333);
        g.fillRect(bx, by, bw, bh);
        g.setColor(0x7FD0FF);
        // Multiply before dividing so low levels are not cut to 0: bw 150 at level 30 gives 45 px.
        g.fillRect(bx, by, bw * level / 100, bh);
        g.setColor(0xFFFFFF);
        // The width and height minus 1 keep the outline on the same pixels as the filled bar.
        g.drawRect(bx, by, bw - 1, bh - 1);

        g.setFont(body);
        g.drawString("light " + level + "%", w / 2, by + bh + 3,
                     Graphics.TOP | Graphics.HCENTER);

        String[] help = { "5 / OK  light off / on", "2 8  brighter / darker",
                          "0  night mode   1  full", "*  exit" };
        int y = by + bh + 6 + body.getHeight() + 4;
        g.setColor(0xBBBBBB);
        for (int i = 0; i < help.length; i++) {
            g.drawString(help[i], bx, y, Graphics.TOP | Graphics.LEFT);
            y += body.getHeight() + 1;
        }

        if (!ok) {
            g.setColor(0xFF8080);
            g.drawString("this phone does not allow it", w / 2, h - 4,
                         Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.setColor(0x777777);
            g.drawString("works while the app is open", w / 2, h - 4,
                         Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
