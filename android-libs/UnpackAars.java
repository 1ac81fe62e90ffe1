import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step: copies the classes of each AAR in a folder (its classes.jar and libs/*.jar) into a
 * class folder, since Maven puts no AAR on a class path. Arguments: the AAR folder, the class folder.
 */
public class UnpackAars {

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Paths.get(args[0]), "*.aar")) {
            for (Path aar : aars) {
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        String name = entry.getName();
                        if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                            copyClasses(new ZipInputStream(zip), out);
                        }
                    }
                }
            }
        }
    }

    private static void copyClasses(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                continue;
            }
            Path target = out.resolve(entry.getName());
            Files.createDirectories(target.getParent());
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
