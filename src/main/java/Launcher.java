/*
 * Before the main application starts, this applies any update staged under the Drarania home
 * directory. If the updates-pending flag file exists, the bin, lib and ui folders in the working
 * directory are moved to a backup area. New copies from updates/dist/drarania are then moved into
 * their place, and a folder is put back from the backup if its replacement fails. Next, each file
 * named in updates/config-list is moved from updates/dist to the same relative path under home,
 * unless either path resolves outside its base. Only then are the arguments handed to
 * Drarania.main, so the application runs from the files just installed.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static drarania.Drarania.getDraraniaHome;

import org.apache.commons.io.FileUtils;

import drarania.Drarania;

public class Launcher
{
    public static void main(String[] args)
    {
        //Look for pending updates
        String dirs[] = {"bin", "lib", "ui"};
        // Only the presence of this flag matters, since its contents are never read.
        File f = new File(getDraraniaHome() + System.getProperty("file.separator") + "updates/updates-pending");

        if (f.exists())
        {
            //Move the current directories to updates/dist/backup
            for (int i = 0; i < dirs.length; i++)
            {
                // The program folders are resolved against the working directory, while backups
                // and staged files live under the home directory.
                File src = new File(getCwd() + System.getProperty("file.separator") + dirs[i]);
                // Destination directory
                File dest = new File(getDraraniaHome() + System.getProperty("file.separator") + "updates/dist/backup/" + dirs[i]);

                // The old backup is cleared first because commons-io moveDirectory fails when the
                // destination already exists.
                Launcher.deleteDirectory(dest);
                try
                {
                    FileUtils.moveDirectory(src, dest);
                }
                catch (IOException e)
                {
                    // A failed backup is only logged, and the second loop still replaces that
                    // folder.
                    System.err.println("mv: " + src.getPath() + " > " + dest.getPath() + ": failed for some reason");
                }
            }
            //Override current dirs with new files
            for (int i = 0; i < dirs.length; i++)
            {
                File src = new File(getDraraniaHome() + System.getProperty("file.separator") + "updates/dist/drarania/" + dirs[i]);
                // Destination directory
                File dest = new File(getCwd() + System.getProperty("file.separator") + dirs[i]);

                Launcher.deleteDirectory(dest);
                try
                {
                    FileUtils.moveDirectory(src, dest);
                }
                catch (IOException e)
                {
                    System.err.println("mv: " + src.getPath() + " > " + dest.getPath() + ": failed for some reason");
                    // put the current one back from updates/dist/backup, so that it is not lost
                    File backup = new File(getDraraniaHome() + System.getProperty("file.separator") + "updates/dist/backup/" + dirs[i]);
                    // Whatever the failed move left at the destination is removed before the
                    // backup is moved back.
                    Launcher.deleteDirectory(dest);
                    try
                    {
                        FileUtils.moveDirectory(backup, dest);
                    }
                    catch (IOException e2)
                    {
                        System.err.println("mv: " + backup.getPath() + " > " + dest.getPath() + ": failed for some reason");
                    }
                }
            }
            // The flag is deleted even if some folders failed, so the swap is not retried on the
            // next launch.
            f.delete();
        }

        f = new File(getDraraniaHome() + System.getProperty("file.separator") + "updates/config-list");
        if (f.exists())
        {
            String str;
            try (FileReader in = new FileReader(getDraraniaHome() + System.getProperty("file.separator") + "updates/config-list"))
            {
                BufferedReader buf = new BufferedReader(in);
                while ((str = buf.readLine()) != null)
                {
                    //Update config file
                    File src = new File(getDraraniaHome() + System.getProperty("file.separator") + "updates/dist/" + str);
                    // A list line such as drarania.conf moves home/updates/dist/drarania.conf to
                    // home/drarania.conf.
                    File dst = new File(getDraraniaHome() + System.getProperty("file.separator") + str);
                    // Canonical paths are compared, so a line like ../x, or a symlink that leads
                    // outside, is skipped.
                    if (!isWithin(new File(getDraraniaHome() + System.getProperty("file.separator") + "updates/dist"), src)
                            || !isWithin(new File(getDraraniaHome()), dst))
                    {
                        System.err.println("mv: " + src.getPath() + " > " + dst.getPath() + ": outside of " + getDraraniaHome());
                        continue;
                    }
                    // the old file is replaced only once the new one can take its place;
                    // a file that fails stays as it was and the next ones still move
                    try
                    {
                        Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            catch (Exception ex)
            {
                // An IOException from isWithin also lands here and stops the remaining lines.
                ex.printStackTrace();
            }
            f.delete();
        }

        Drarania.main(args);
    }

    /**
     * The separator is appended so that a sibling such as .draraniax does not count as inside
     * .drarania, and the base itself returns false.
     */
    private static boolean isWithin(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * This recurses depth-first and ignores the results for the children, returning only whether
     * path itself was deleted, which is false when it never existed.
     */
    public static boolean deleteDirectory(File path)
    {
        if (path.exists())
        {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    deleteDirectory(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        return path.delete();
    }

    public static String getCwd()
    {
        // The result keeps the trailing dot, for example /opt/app/., which still resolves when
        // joined with a folder name.
        return new File(".").getAbsolutePath();
    }
}
