/*
 * Filesystem helpers for a directory-based queue where message files end in ".cxmsg" and sit
 * beside companion files sharing their base name, such as ".lock" and ".defer". The filters decide
 * which entries count as available, non-deferred or stray. listFiles, listDirs, listAvlFiles and
 * listDeferFiles walk one level of per-host subdirectories under a queue directory, and the lists
 * they return are ordered oldest-modified first through FileSort. listFiles, listDirs and
 * listFilesRecursively print IO errors to stderr and return what they gathered, while
 * listDeferFiles lets the exception propagate.
 */
package dalberio.platform.fileq;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class Clari5FileUtils {

    /**
     * Returns true at once when the path is already a readable, writable directory. Otherwise an
     * existing entry, such as a plain file of that name, is deleted and recreated as a directory,
     * and a missing one is created with its parents. File.delete fails on a non-empty directory,
     * so a non-empty directory lacking permissions yields false.
     */
    public static boolean createdir (File dir) {
        return  ((dir.exists() && dir.isDirectory() && dir.canWrite() && dir.canRead()) ||
                (dir.exists()? (dir.delete() && dir.mkdirs()) : dir.mkdirs()));
    }

    /**
     * Accepts a ".cxmsg" regular file only when neither its ".lock" nor its ".defer" sibling
     * exists. For example, /q/host/a.cxmsg passes unless /q/host/a.lock or /q/host/a.defer is
     * present.
     */
    static DirectoryStream.Filter<Path> avlFilter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path file) {
                String name = file.toFile().getName();
                if (name.endsWith(".cxmsg")) {
                    Path lockFile = Paths.get(file.toFile().getAbsolutePath().replace(".cxmsg", ".lock"));
                    Path deferFile = Paths.get(file.toFile().getAbsolutePath().replace(".cxmsg", ".defer"));
                    if (!(lockFile.toFile().exists() || deferFile.toFile().exists()) && file.toFile().isFile()) {
                        return true;
                    }
                }
                return false;
            }
        };


    /**
     * Same as avlFilter but ignores ".lock" files, so a locked message still passes and only a
     * ".defer" sibling excludes it.
     */
    static DirectoryStream.Filter<Path> nonDeferFilter = new DirectoryStream.Filter<Path>() {
        @Override
        public boolean accept(Path file) {
            String name = file.toFile().getName();
            if (name.endsWith(".cxmsg")) {
                Path deferFile = Paths.get(file.toFile().getAbsolutePath().replace(".cxmsg", ".defer"));
                if (!(deferFile.toFile().exists()) && file.toFile().isFile()) {
                    return true;
                }
            }
            return false;
        }
    };


    /**
     * Accepts every regular ".cxmsg" file whatever companions it has.
     */
    static DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
        @Override
        public boolean accept(Path file) {
            String name = file.toFile().getName();
            if (name.endsWith(".cxmsg") && file.toFile().isFile()) {
                return true;
            } else {
                return false;
            }
        }
    };


    /**
     * Descends into every entry not ending in ".cxmsg" that is a directory, so ".cxmsg" regular
     * files at any depth are collected. Each level sorts its own list and the caller sorts again
     * after merging. If iteration fails, the sort is skipped and the partial list is returned as
     * gathered.
     */
    public static List<Path> listFilesRecursively(Path directory) throws IOException {

        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path p : stream) {
                if (p.toString().endsWith(".cxmsg")) {
                    if (p.toFile().isFile()) {
                        files.add(p);
                    }
                } else {
                    if (p.toFile().isDirectory()) {
                        files.addAll(listFilesRecursively(p));
                    }
                }
            }
            files.sort(new FileSort());
        } catch (IOException e) {
            System.err.println("Error in listing non defer files " + e.getMessage());
        }
        return files;
    }


    /**
     * Scans only the immediate subdirectories of the queue directory, so files placed directly in
     * it are never returned. Each host list is already sorted by listFiles, and the merged list is
     * sorted again.
     */
    static List<Path> listAvlFiles(Path directory) throws IOException {
        List<Path> files = new ArrayList<>();
        List<Path> dirs = listDirs(directory);
        for (Path host : dirs) {
            files.addAll(listFiles(host, avlFilter));
        }
        files.sort(new FileSort());
        return files;
    }



    /**
     * Orders by last-modified time, oldest first. If either time cannot be read, the stack trace
     * is printed and the pair counts as equal.
     */
    static class FileSort implements Comparator<Path> {

        @Override
        public int compare(Path o1, Path o2) {
            try {
                return Files.getLastModifiedTime(o1).compareTo(Files.getLastModifiedTime(o2));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }


    /**
     * Each ".defer" marker is mapped back to its message path: host/a.defer yields host/a.cxmsg
     * only if that is an existing regular file. Markers whose message is gone are skipped.
     */
    public static List<Path> listDeferFiles (Path directory) throws IOException {
        List<Path> files = new ArrayList<>();
        List<Path> dirs = listDirs(directory);
        for (Path host : dirs) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(host)) {
                for (Path p : stream) {
                    if (p.toString().endsWith(".defer")) {
                        Path actualFilePath = Paths.get(p.toFile().getAbsolutePath().replace(".defer", ".cxmsg"));
                        File actualFile = actualFilePath.toFile();
                        if (actualFile.isFile() && actualFile.exists()) {
                            files.add(actualFilePath);
                        }
                    }
                }
            }
        }
        files.sort(new FileSort());
        return files;
    }


    /**
     * Null, "", an empty Collection or Map, and an exhausted Iterator count as empty. Any other
     * object counts as non-empty, including a whitespace-only string. Checking an Iterator uses
     * hasNext, so no element is consumed.
     */
    public static boolean isNullCheckObject(Object object) {
        boolean isNull = false;
        if (object == null) {
            isNull = true;
        } else if (object instanceof String) {
            isNull = "".equals(object.toString());
        } else if (object instanceof Collection) {
            isNull = ((Collection) object).isEmpty();
        } else if (object instanceof Map) {
            isNull = ((Map) object).isEmpty();
        } else if (object instanceof Iterator) {
            isNull = !((Iterator) object).hasNext();
        }
        return isNull;
    }


    /**
     * Accepts entries that do not belong in a queue directory. Directories are always accepted,
     * ".cxmsg" and ".writerInfo" files never, and any unrecognised extension always. The listed
     * companion extensions are accepted only when their message is absent: host/a.ack passes when
     * host/a.cxmsg does not exist.
     */
    static DirectoryStream.Filter<Path> invalid = new DirectoryStream.Filter<Path>() {
        @Override
        public boolean accept(Path path) {
            if (path.toFile().isDirectory()) {
                return true;
            }
            String name = path.toAbsolutePath().toString();
            if (name.endsWith(".cxmsg") || name.endsWith(".writerInfo")) {
                return false;
            } else if (!(name.endsWith(".meta") || name.endsWith(".defer") || name.endsWith(".ack") || name.endsWith(".lock") || name.endsWith(".allotted"))) {
                return true;
            } else {
                // companion files are invalid once their message file is gone
                String parent = name.substring(0, name.lastIndexOf(".")) + ".cxmsg";
                if (new File(parent).isFile()) {
                    return false;
                } else {
                    return true;
                }
            }

        }
    };





    /**
     * Collects direct children that pass the filter and sorts them oldest-modified first. On an
     * IOException the error is printed and whatever was collected is returned.
     */
    static List<Path> listFiles(Path directory, DirectoryStream.Filter<Path> filter) {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, filter)) {
            for (Path p : stream) {
                files.add(p);
            }
        } catch (IOException e) {
            System.err.println("Error in listing non defer files " + e.getMessage());
        }
        files.sort(new FileSort());
        return files;
    }


    /**
     * Returns direct subdirectories in directory-stream order, unsorted. A missing or unreadable
     * directory gives an empty list after printing the error.
     */
    static List<Path> listDirs(Path directory) {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path p : stream) {
                if (p.toFile().isDirectory()) {
                    files.add(p);
                }
            }
        } catch (IOException e) {
            System.err.println("Error in listing non defer files " + e.getMessage());
        }
        return files;
    }


    /**
     * Collects distinct lines into a set, so duplicates and line order are lost. A missing file
     * yields an empty set, while other IO errors propagate.
     */
    static Set<String> getLines (Path p) throws IOException {
        Set<String> lines = new HashSet<>();
        try (Stream<String> stream = Files.lines(p)) {
            stream.forEach(l -> lines.add(l));
        } catch (NoSuchFileException e) {
        }
        return lines;
    }

    /**
     * Ad hoc run of getLines against a fixed local path; the result is discarded.
     */
    public static void main(String[] args) throws IOException {
        Path p = new File("/tmp/HOST/test12").toPath();
        getLines(p);
    }
}
