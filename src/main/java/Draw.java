/*
 * Counts the folders and files under a file system root that the user picks, and shows the totals
 * on a status form. The constructor builds a form with a status item and a list. Start fills the
 * list with the current roots. Choosing a root fires the OK select command, which calls start().
 * start() walks that root breadth-first on a background thread, updating the status text as it
 * goes. Back and About only swap commands and status text on the form. Main.dsp and Main.midlet
 * must be set before a Draw is created.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public class Draw implements CommandListener
    {
        Form       form = new Form("Welcome!");
        StringItem sit;
        Command    start;
        Command    exit;
        Command    ok;
        Command    back;
        Command    about;
        List       list;
        
        /**
         * Commands are told apart by identity, so this relies on each Command field being created
         * once, in the constructor.
         */
        public void commandAction(Command c, Displayable d)
            {            
                if (c==start)
                    {
                        // Start can be pressed again after Back, so the old roots are cleared
                        // first to avoid duplicate entries.
                        list.deleteAll();
                        Enumeration e = FileSystemRegistry.listRoots();
                        while (e.hasMoreElements())
                        {
                            list.append((String) e.nextElement(), null);
                        }                        
                        Main.dsp.setCurrent(list);
                    }
                else if (c==exit)
                    {
                        Main.midlet.notifyDestroyed();                    
                    }
                else if (c==ok)
                   {
                       // ok is the list's select command, so this runs as soon as a root is
                       // chosen.
                       start();
                   }
                else if (c==back)
                   {
                       // Back comes from the list, or from the form after About; only the first
                       // case needs to switch screens.
                       if (d!=form)
                           Main.dsp.setCurrent(form);
                       form.addCommand(exit);
                       form.addCommand(about);
                       form.removeCommand(back);
                       sit.setText("Start?");
                   }
                else if (c==about)
                   {
                       // About trades Exit for Back, so Back can later restore the "Start?" state.
                       form.removeCommand(about);
                       form.addCommand(back);
                       form.removeCommand(exit);
                       sit.setText("Данная программа умеет считать количество файлов/папок на вашем диске.\n  by Kestrel");
                   }
            }
        
        void start()
            {
                Main.dsp.setCurrent(form);
                form.removeCommand(start);
                form.removeCommand(about);
                // The scan runs off the event thread so commandAction returns while the file I/O
                // goes on; the counters stay local to this thread.
                new Thread()
                    {
                        public void run()
                            {
                                      int folder = 0, file = 0;
                       // breadth-first walk over the selected root
                       Vector folders = new Vector();
                       FileConnection fconn = null;
                       Enumeration names = null;
                       // Seeds the queue with the bare root name, for example "SDCard/", which has
                       // no URL scheme yet.
                       folders.addElement(list.getString(list.getSelectedIndex()));
                       String protocol = "file:///";
                       String delimeter = "/";
                       while (!folders.isEmpty())
                       {
                           String toBrowse = (String) folders.firstElement();
                           folders.removeElementAt(0);
                           if (!toBrowse.startsWith(protocol))
                           {
                               toBrowse = protocol + toBrowse;
                           }
                           try
                           {                               
                               fconn = (FileConnection) Connector.open(toBrowse);                              
                               // Passing true includes hidden entries; directory names come back
                               // ending in "/".
                               names = fconn.list("*", true);
                               while(names.hasMoreElements())
                               {
                                   String name = (String) names.nextElement();
                                   // Each subfolder is counted once here and queued, so its own
                                   // contents are counted when it is dequeued.
                                   if (name.endsWith(delimeter))
                                   {
                                       folder++;
                                       folders.addElement(toBrowse + name);
                                   }
                                   else
                                       file++;
                                   sit.setText("Scaning...\n folder: "+folder+"; files: "+file+";");
                               }
                               fconn.close();
                           }
                           catch (Exception e)
                           {
                               // Any failure stops the whole scan and leaves the last progress
                               // text in place; a failure while closing is ignored.
                               form.append("Error: "+e.getMessage());
                               try
                               {
                                   if (fconn != null)
                                       fconn.close();
                               }
                               catch (Exception ce)
                               {
                               }
                               return;
                           }
                       }
                       // Reached only if every queued folder was listed without error.
                       sit.setText("Result:\nfolder: "+folder+";\nfiles: "+file+";");
                            }
                    }.start();
            }
        
        public Draw()
            {
                form.addCommand(start = new Command("Start", Command.SCREEN, 4));
                form.addCommand(exit  = new Command("Exit", Command.BACK, 7));
                form.addCommand(about  = new Command("About", Command.CANCEL, 1));
                form.setCommandListener(this);
                sit = new StringItem("Status", "Start?");
                form.append(sit);
                Main.dsp.setCurrent(form);
                // IMPLICIT makes selecting an item trigger the select command set below.
                list = new List("Enter dick:", Choice.IMPLICIT);
                    list.setSelectCommand(ok = new Command("OK", Command.SCREEN, 4));
                    list.addCommand(back = new Command("Back", Command.BACK, 2));
                list.setCommandListener(this);
            }
    }
