/*
 * Stores string key/value pairs grouped by named sections in the file app.reg in the app's files
 * directory, using an INI-like text format. The constructor loads any existing file into an
 * in-memory list of Section objects, each holding its Entry objects in order. get reads only this
 * list, while each put updates the list and then rewrites the whole file. A null section name
 * means "General". I/O errors are swallowed, so load keeps whatever it parsed before the error and
 * save reports false.
 */
package app.tracking;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class LocalStorage {
  private final String fileName = "app.reg";
  private final String defaultSection = "General";
  private ArrayList sections = new ArrayList();
  private String directoryPath;
  private String filePath;

  public LocalStorage(Context context) {
    directoryPath = context.getFilesDir().getPath();
    filePath = directoryPath + File.separator + fileName;
    if (fileExists()) {
      load();
    }
  }

  private boolean fileExists() {
    File file = new File(directoryPath, fileName);
    return file.exists();
  }

  // Reads "[section]" headers followed by "key=value" lines.
  private void load() {
    try {
      FileReader fr = new FileReader(filePath);
      BufferedReader br = new BufferedReader(fr);
      String data = "";
      Section currentSection = null;
      Entry entry;
      while ((data = br.readLine()) != null) {
        // The section name is taken from between the first and last characters of a header line.
        // Lines before any header are dropped. A line whose split on '=' does not give exactly two
        // parts is skipped: both a=b=c and k= (the trailing empty part is removed) are skipped. A
        // repeated header becomes a separate Section.
        if (data.charAt(0) == '[') {
          currentSection = new Section();
          currentSection.name = data.substring(1, (data.length() - 1));
          sections.add(currentSection);
        } else {
          if (currentSection != null) {
            String[] s = data.split("=");
            if (s.length == 2) {
              entry = new Entry(s[0], s[1]);
              currentSection.entries.add(entry);
            }
          }
        }
      }
      br.close();
      fr.close();
    } catch (IOException e) {
    }
  }

  /**
   * Deletes and recreates the file, then writes every section and its entries in list order with
   * CRLF line endings. Returns false if the file can't be created or a write fails.
   */
  private boolean save() {
    boolean result = false;
    try {
      File file = new File(directoryPath, fileName);
      if (file.exists()) {
        file.delete();
      }
      if (!file.createNewFile()) {
        return false;
      }

      FileWriter fw = new FileWriter(filePath);
      for (int i = 0; i < sections.size(); i++) {
        Section section = (Section) sections.get(i);
        fw.write("[" + section.name + "]\r\n");
        for (int j = 0; j < section.entries.size(); j++) {
          fw.write(((Entry) section.entries.get(j)).key + "="
              + ((Entry) section.entries.get(j)).value + "\r\n");
        }
      }
      fw.close();
      result = true;
    } catch (IOException ioe) {
    }
    return result;
  }

  /**
   * A null key gives null. Every section with the matching name is searched in list order and the
   * first value found is returned, so repeated section names from the file are searched together.
   */
  public String get(String sectionName, String key) {
    String result = null;
    if (key == null)
      return null;
    if (sectionName == null)
      sectionName = defaultSection;
    Section section;
    for (int i = 0; i < sections.size(); i++) {
      section = (Section) sections.get(i);
      if (section.name.equals(sectionName)) {
        result = section.getValue(key);
      }
      if (result != null)
        break;
    }
    return result;
  }

  /**
   * Returns false for a null key or value. Otherwise it updates the first section with that name
   * or appends a new one, then returns save's result, so the in-memory change stays even when
   * saving fails.
   */
  public boolean put(String sectionName, String key, String value) {
    if (key == null || value == null)
      return false;
    if (sectionName == null)
      sectionName = defaultSection;
    Section section;
    for (int i = 0; i < sections.size(); i++) {
      section = (Section) sections.get(i);
      if (section.name.equals(sectionName)) {
        section.putValue(key, value);
        return save();
      }
    }

    section = new Section(sectionName);
    Entry entry = new Entry(key, value);
    section.entries.add(entry);
    sections.add(section);
    return save();
  }

  class Section {
    String name;
    ArrayList entries;

    public Section() {
      entries = new ArrayList();
    }

    public Section(String name) {
      this();
      this.name = name;
    }

    /**
     * Returns the value of the first entry whose key is equal, or null if none matches.
     */
    public String getValue(String key) {
      for (int i = 0; i < entries.size(); i++) {
        if (((Entry) entries.get(i)).key.equals(key)) {
          return ((Entry) entries.get(i)).value;
        }
      }
      return null;
    }

    /**
     * An entry with an equal key is replaced in place, keeping its position, and a new key is
     * appended at the end.
     */
    public void putValue(String key, String value) {
      Entry entry = new Entry(key, value);
      for (int i = 0; i < entries.size(); i++) {
        if (((Entry) entries.get(i)).key.equals(key)) {
          entries.set(i, entry);
          return;
        }
      }
      entries.add(entry);
    }
  }

  class Entry {
    String key;
    String value;

    public Entry(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }
}
