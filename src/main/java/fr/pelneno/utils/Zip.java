package fr.pelneno.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Décompression d'une archive ZIP
 */
public class Zip {

    /**
     * @param archive fichier ZIP
     * @param destination dossier où chaque entrée est extraite
     * @param supprimerArchive suppression de l'archive une fois extraite
     */
    public void decompress(File archive, File destination, boolean supprimerArchive) throws IOException {
        ZipInputStream zis = new ZipInputStream(Files.newInputStream(archive.toPath()));
        try {
            ZipEntry entree;
            while ((entree = zis.getNextEntry()) != null) {
                File fichier = new File(destination, entree.getName());
                if (entree.isDirectory()) {
                    fichier.mkdirs();
                } else {
                    fichier.getParentFile().mkdirs();
                    Files.copy(zis, fichier.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } finally {
            zis.close();
        }
        if (supprimerArchive) {
            archive.delete();
        }
    }
}
