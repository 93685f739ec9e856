package fr.pelneno.utils.ini;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lecture et écriture d'un fichier .ini (galss.ini, io_comm.ini) :
 * sections [NOM] et lignes cle=valeur, dans leur ordre
 */
public class IniUtils {

    private Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    public void load(String file) throws IOException {
        sections.clear();
        Map<String, String> section = null;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String ligne;
            while ((ligne = reader.readLine()) != null) {
                ligne = ligne.trim();
                if (ligne.startsWith("[") && ligne.endsWith("]")) {
                    section = new LinkedHashMap<String, String>();
                    sections.put(ligne.substring(1, ligne.length() - 1).trim(), section);
                } else if (section != null && ligne.indexOf('=') > 0 && !ligne.startsWith(";")) {
                    int egal = ligne.indexOf('=');
                    section.put(ligne.substring(0, egal).trim(), ligne.substring(egal + 1).trim());
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * @return valeur de la clé, null si la section ou la clé est absente
     */
    public String get(String section, String key) {
        Map<String, String> valeurs = sections.get(section);
        return valeurs == null ? null : valeurs.get(key);
    }

    public void set(String section, String key, String value) {
        sections.computeIfAbsent(section, s -> new LinkedHashMap<String, String>()).put(key, value);
    }

    public void save(String file) throws IOException {
        StringBuilder contenu = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
            contenu.append("[").append(section.getKey()).append("]").append(System.lineSeparator());
            for (Map.Entry<String, String> valeur : section.getValue().entrySet()) {
                contenu.append(valeur.getKey()).append("=").append(valeur.getValue()).append(System.lineSeparator());
            }
        }
        FileWriter out = new FileWriter(file);
        try {
            out.write(contenu.toString());
        } finally {
            out.close();
        }
    }
}
