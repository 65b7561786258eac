/*
 * Each test runs EOLLights headless with System.out captured in a buffer, then drives it through
 * keys, taps, commands and lifecycle calls. The light levels are checked as the "setLights" lines
 * the stub prints, in order, through the mark cursor. Screen drawing is checked by painting into
 * an off-screen image and reading pixel colours. Each test starts from a freshly started MIDlet,
 * and end() quits it and restores the real console.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Each job of EOLLights as MicroEmulator runs it with no window. The light level shows in what
 * the DeviceControl stand-in prints.
 */
public class EOLLightsTest {

    /**
     * Kept so that end() can put the console back after the capture.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Index into out from which expect searches next; each matched line moves it forward, so
     * levels must appear in the given order.
     */
    private int mark;        // output already checked
    private EOLLights midlet;
    private Screen scr;

    @Before
    public void start() throws Exception {
        // Autoflush makes each printed line reach the buffer at once.
        System.setOut(new PrintStream(out, true));
        // When start() is called again inside a test, earlier output stays in out, so mark skips
        // past it.
        mark = out.size();
        Headless.main(new String[] {"--appclassloader", "system", "EOLLights"});
        midlet = (EOLLights) MIDletBridge.getCurrentMIDlet();
        // The MIDlet's screen may become current only after startup returns, so scr is read only
        // after this wait.
        show(null);
        scr = (Screen) Display.getDisplay(midlet).getCurrent();
    }

    @After
    public void end() {
        // Tests that end the MIDlet have already cleared its context, so quit runs only while it
        // is still alive.
        if (MIDletBridge.getMIDletContext(midlet) != null) midlet.quit();
        System.setOut(console);
    }

    /** Sets d as current (null: waits for the MIDlet's own screen) and waits until the host shows it. */
    private void show(Displayable d) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        if (d != null) display.setCurrent(d);
        // Polls 100 times at 20 ms, about 2 s, before failing.
        for (int i = 0; i < 100; i++) {
            if (d == null ? display.getCurrent() instanceof Screen : display.getCurrent() == d) return;
            Thread.sleep(20);
        }
        fail("not shown: " + d);
    }

    private DisplayAccess host() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    private Command exitCommand() {
        // Takes the exit command to be the first command the host lists for the current screen.
        return ((CommandUI) host().getCurrentUI().getCommandsUI().get(0)).getCommand();
    }

    /** The light was set to these levels, in order, after those already checked. */
    private void expect(int... levels) {
        String s = out.toString();
        for (int level : levels) {
            // Matches the whole line so that expecting 10 cannot match "setLights 0 100".
            String line = "setLights 0 " + level + System.lineSeparator();
            int at = s.indexOf(line, mark);
            assertTrue("light " + level + " in: " + s.substring(mark), at >= 0);
            // Lines between matches are skipped, so expect checks a subsequence, not every call.
            mark = at + line.length();
        }
    }

    private void keys(int... codes) {
        for (int code : codes) scr.keyPressed(code);
    }

    private int[] paint() {
        int w = scr.getWidth(), h = scr.getHeight();
        Image img = Image.createImage(w, h);
        scr.paint(img.getGraphics());
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        // Drops alpha so pixels compare with plain 0xRRGGBB colours.
        for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
        return px;
    }

    private static boolean has(int[] px, int from, int color) {
        // from is a pixel index; a row r starts at r * w.
        for (int i = from; i < px.length; i++) if (px[i] == color) return true;
        return false;
    }

    @Test
    public void startShowsTheScreenWithExitAndSetsTheLevel() {
        assertNotNull(scr);
        assertEquals(Command.EXIT, exitCommand().getCommandType());
        expect(0);
    }

    @Test
    public void anyKeyTurnsTheLightOnAndFiveOrFireToggleIt() {
        keys(Canvas.KEY_NUM0);                  // off: 0 brings back the last level, not night
        keys(Canvas.KEY_NUM2, scr.getKeyCode(Canvas.FIRE), Canvas.KEY_NUM5);
        // 0 gives 50, 2 raises it to 60, FIRE turns it off, and 5 brings back 60.
        expect(50, 60, 0, 60);
        // a key code whose game action throws still turns the light on
        new Screen(midlet) {
            public int getGameAction(int key) { throw new IllegalArgumentException(); }
        }.keyPressed(Canvas.KEY_NUM2);
        expect(50);
    }

    @Test
    public void tapDoesWhatFiveDoes() {
        scr.pointerPressed(10, 10);
        scr.pointerPressed(10, 10);
        expect(50, 0);
    }

    @Test
    public void twoAndEightStepByTenWithinBounds() {
        keys(Canvas.KEY_NUM8, scr.getKeyCode(Canvas.DOWN));   // off: darker keeps it off
        keys(Canvas.KEY_NUM5, scr.getKeyCode(Canvas.UP));
        // 5 gives 50, UP 60, then five 2s give 70 to 100 and stay at 100; expect checks only the
        // last two.
        keys(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2);
        expect(0, 0, 50, 60, 100, 100);
        // Ten steps take 100 down to 0 and the eleventh leaves it at 0; 5 then restores 10.
        for (int i = 0; i < 11; i++) keys(Canvas.KEY_NUM8);
        keys(Canvas.KEY_NUM5);                  // the last level above 0 is remembered
        expect(10, 0, 0, 10);
    }

    @Test
    public void zeroIsNightAndOneIsFull() {
        keys(Canvas.KEY_NUM5, Canvas.KEY_NUM0, Canvas.KEY_NUM1);
        expect(50, 10, 100);
    }

    @Test
    public void starPoundAndExitCommandSetFullLightAndEnd() throws Exception {
        for (int way = 0; way < 3; way++) {
            // Restarts the MIDlet, replacing midlet and scr and moving mark past the old output.
            if (way > 0) start();
            if (way == 0) keys(Canvas.KEY_STAR);          // exits even while the light is off
            else if (way == 1) keys(Canvas.KEY_POUND);
            else host().commandAction(exitCommand(), scr);
            expect(100);
            assertNull(MIDletBridge.getMIDletContext(midlet));
        }
        Thread.sleep(1600);                     // and no refresh loop dims the light again
        assertFalse(out.toString().substring(mark).contains("setLights 0 0"));
    }

    @Test
    public void pauseAndHideSetFullLightAndResumeAndShowApplyTheLevel() throws Exception {
        keys(Canvas.KEY_NUM5);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        show(new Form("other"));
        Thread.sleep(1600);                     // no refresh dims the light under the other screen
        // 5 gives 50, pause 100, resume 50, and the other screen 100.
        expect(50, 100, 50, 100);
        assertFalse(out.toString().substring(mark).contains("setLights 0 50"));
        show(scr);
        Thread.sleep(1600);                     // and the refresh starts again once shown
        expect(50, 50);
    }

    @Test
    public void levelIsAppliedAgainWhileRunningAndNotAfterPause() throws Exception {
        keys(Canvas.KEY_NUM5);
        expect(50);
        Thread.sleep(1600);
        expect(50);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        expect(100);
        Thread.sleep(1600);
        assertEquals("", out.toString().substring(mark));
    }

    @Test
    public void drawsOnlyTheHintWhenOffAndTheLevelWhenOn() {
        // For w = 240: bx = 30 and bw = 180; the levels go 50, 40, 30 after the keys, so the fill
        // ends at end = 30 + 54 = 84. row is the pixel line by + 2 inside the bar.
        int w = scr.getWidth(), h = scr.getHeight(), bx = w / 8, bw = w - 2 * bx, by = h / 5 + h / 10;
        int row = (by + 2) * w, end = bx + bw * 30 / 100, below = (by + Math.max(10, h / 14)) * w;
        int[] px = paint();
        assertTrue(has(px, 0, 0x202020));
        // The middle of the top row is black while off and has the header colour once on.
        assertEquals(0, px[w / 2]);
        assertFalse(has(px, 0, 0x7FD0FF));
        keys(Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        px = paint();
        assertEquals(0x3D8FE0, px[w / 2]);                 // header
        assertEquals(0x7FD0FF, px[row + end - 1]);         // bar filled to bw * level / 100
        assertEquals(0x333333, px[row + end]);
        assertTrue(has(px, below, 0xBBBBBB));              // key help
        assertTrue(has(px, (h - 20) * w, 0x777777));       // status line
        // Text below the bar before 2 raises the level from 30 to 40; the redrawn percentage must
        // change it.
        int[] text = Arrays.copyOfRange(px, below, px.length);
        keys(Canvas.KEY_NUM2);
        assertFalse(Arrays.equals(text, Arrays.copyOfRange(paint(), below, px.length)));  // light N%
    }
}
