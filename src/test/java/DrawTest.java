/*
 * Drives the Draw MIDlet through MicroEmulator's headless host, with each test calling
 * Headless.main against a new temporary home directory. launch reaches the Draw command listener
 * by reflection, and press and await turn asynchronous command handling into polling until the
 * expected screen is current. touch and pick lay out files under the emulated roots and select a
 * root before pressing ok, so the counting tests must create files first, then press start, then
 * pick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Each test starts the MIDlet in MicroEmulator's headless host and presses commands as soft keys do.
 */
public class DrawTest
    {
        File roots;
        DisplayAccess host;
        Draw draw;

        @Before
        public void launch() throws Exception
            {
                File home = Files.createTempDirectory("home").toFile();
                // These properties are set before Headless.main runs, so the emulator runs without
                // a window and keeps its data under the temporary home, where touch later writes.
                System.setProperty("java.awt.headless", "true");
                System.setProperty("user.home", home.getPath());
                roots = new File(home, ".microemulator/filesystem");
                // The system class loader makes Draw the same class the test sees, so the cast
                // below succeeds, since classes from different loaders are distinct to Java.
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--impl", "org.microemu.cldc.file.FileSystem", "Main"});
                host = MIDletBridge.getMIDletAccess().getDisplayAccess();
                // The first screen is shown asynchronously after launch returns, so the listener
                // is read only once a screen exists.
                await(() -> host.getCurrent() != null);
                // getCommandListener is not public, and the first screen's listener is the Draw
                // instance whose fields the tests read.
                Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
                listener.setAccessible(true);
                draw = (Draw) listener.invoke(host.getCurrent());
            }

        void await(BooleanSupplier done) throws InterruptedException
            {
                // Polls at most 200 times at 25 ms, about five seconds, and the final assert fails
                // the test if the condition still does not hold.
                for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
                    Thread.sleep(25);
                assertTrue(done.getAsBoolean());
            }

        void press(Command command, Displayable on, Displayable shows) throws InterruptedException
            {
                // Dispatches the command as a soft key would, with on being the screen that owns
                // the command.
                host.commandAction(command, on);
                await(() -> host.getCurrent() == shows);
            }

        void assertCommands(Displayable d, Object... expected) throws Exception
            {
                Method commands = Displayable.class.getDeclaredMethod("getCommands");
                commands.setAccessible(true);
                // Compared as sets, so the order in which commands were added does not matter.
                assertEquals(new HashSet<>(Arrays.asList(expected)), new HashSet<>((Vector<?>) commands.invoke(d)));
            }

        @Test
        public void launchShowsWelcomeForm() throws Exception
            {
                assertEquals("Welcome!", host.getCurrent().getTitle());
                assertEquals("Status", draw.sit.getLabel());
                assertEquals("Start?", draw.sit.getText());
                assertCommands(draw.form, draw.start, draw.about, draw.exit);
            }

        @Test
        public void aboutSwapsExitForBackUntilBack() throws Exception
            {
                press(draw.about, draw.form, draw.form);
                assertTrue(draw.sit.getText().endsWith("by Kestrel"));
                assertCommands(draw.form, draw.start, draw.back);
                press(draw.back, draw.form, draw.form);
                assertEquals("Start?", draw.sit.getText());
                assertCommands(draw.form, draw.start, draw.about, draw.exit);
            }

        @Test
        public void startListsEachRootOnceAndBackReturns() throws Exception
            {
                // Pressing start a second time must still show exactly two roots, so the list is
                // not appended to on each visit.
                for (int i = 0; i < 2; i++)
                    {
                        press(draw.start, draw.form, draw.list);
                        assertEquals("Enter dick:", draw.list.getTitle());
                        assertEquals(2, draw.list.size());
                        assertEquals("c/", draw.list.getString(0));
                        assertEquals("e/", draw.list.getString(1));
                        press(draw.back, draw.list, draw.form);
                    }
                assertEquals("Start?", draw.sit.getText());
            }

        @Test
        public void exitHandsTheScreenBackToTheHost() throws Exception
            {
                host.commandAction(draw.exit, draw.form);
                // After exit the launcher becomes the current MIDlet, and its screen is a List.
                await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher
                        && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof List);
            }

        void touch(String... paths) throws Exception
            {
                for (String path : paths)
                    {
                        File f = new File(roots, path);
                        // Creates missing parent folders, and createNewFile leaves an existing
                        // file as it is.
                        f.getParentFile().mkdirs();
                        f.createNewFile();
                    }
            }

        void pick(String root) throws Exception
            {
                for (int i = 0; i < draw.list.size(); i++)
                    if (draw.list.getString(i).equals(root))
                        draw.list.setSelectedIndex(i, true);
                press(draw.ok, draw.list, draw.form);
            }

        @Test
        public void pickingARootCountsEveryFolderAndFileBelowIt() throws Exception
            {
                // Expected counts: the folders are a, a/b, a/b/c, a/b/c/d, .dir and "my dir",
                // giving 6; the files are the seven touched, giving 7. Hidden names, names with
                // spaces and the empty folder d are all included.
                touch("r/top.txt", "r/.hidden", "r/a/one.txt", "r/a/b/two.txt",
                        "r/a/b/c/deep.txt", "r/.dir/in.txt", "r/my dir/x y.txt");
                new File(roots, "r/a/b/c/d").mkdirs();
                press(draw.start, draw.form, draw.list);
                pick("r/");
                await(() -> draw.sit.getText().startsWith("Result:"));
                assertEquals("Result:\nfolder: 6;\nfiles: 7;", draw.sit.getText());
                // Once a result is shown, exit is the only command left.
                assertCommands(draw.form, draw.exit);
            }

        @Test
        public void aRootGoneBeforeItIsPickedShowsAnError() throws Exception
            {
                File gone = new File(roots, "gone");
                gone.mkdirs();
                press(draw.start, draw.form, draw.list);
                // The folder is deleted after the list is built, so its entry can still be picked.
                Files.delete(gone.toPath());
                pick("gone/");
                // The error appears as a second item on the form.
                await(() -> draw.form.size() == 2);
                assertTrue(((StringItem) draw.form.get(1)).getText().startsWith("Error: "));
                assertFalse(draw.sit.getText().startsWith("Result:"));
            }
    }
