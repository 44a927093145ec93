/*
 * Holds one paint's identity and Lab color and, after a scan, the scanned Lab and the delta-E
 * between the two. equals and hashCode use brand plus a case-insensitive paint number. Natural
 * ordering is by ascending delta-E, and IndexComparator orders by sortIndex. setScanLab keeps
 * deltaE in step with paintLab, and luminance is computed once from paintLab and then cached.
 */
package com.dalsatra.nixpaint.util;

import com.zenvetra.dalsatra_lib.ColorConverter;
import com.zenvetra.dalsatra_lib.ColorSpace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class PaintColor implements Comparable<PaintColor> {

  public double[] paintLab;
  public double[] scanLab;
  public String[] aliases;
  public int sortIndex;
  public int sourceIndex;
  public double deltaE;
  private double luminance;

  public String category;
  public String description;
  public String brand;
  public String collection;
  public String paintName;
  public String paintNumber;
  public String notes;

  public String roomName;

  // Overrides the brand-derived key returned by getSearchKey().
  private String customSearchKey;
  public String primaryName;
  public String colorSource;

  /**
   * Every string starts as empty and both Lab arrays start zeroed, with ten empty alias slots;
   * sortIndex and sourceIndex start at -1.
   */
  public PaintColor() {
    this.paintLab = new double[3];
    this.scanLab = new double[3];
    this.aliases = new String[10];
    Arrays.fill(this.paintLab, 0);
    Arrays.fill(this.scanLab, 0);
    Arrays.fill(this.aliases, "");
    this.sortIndex = -1;
    this.sourceIndex = -1;

    this.deltaE = 0.0;
    this.luminance = -200;

    this.category = "";
    this.description = "";
    this.brand = "";
    this.collection = "";
    this.paintName = "";
    this.paintNumber = "";
    this.notes = "";
    this.roomName = "";
    this.primaryName = "";
    this.colorSource = "";
    this.customSearchKey = "";
  }

  public static class IndexComparator implements Comparator<PaintColor> {
    @Override
    public int compare(PaintColor pc1, PaintColor pc2) {
      return Double.compare(pc1.sortIndex, pc2.sortIndex);
    }
  }

  @Override
  public int compareTo(PaintColor o) {
    return Double.compare(this.deltaE, o.deltaE);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PaintColor)) return false;
    PaintColor paint = (PaintColor) o;
    // Brand is compared exactly and the paint number case-insensitively; hashCode lowercases the
    // number the same way, so equal paints hash alike.
    return this.brand.equals(paint.brand)
        && this.paintNumber.toLowerCase(Locale.CANADA).equals(paint.paintNumber.toLowerCase(Locale.CANADA));
  }

  public String getSearchKey() {
    if (this.customSearchKey == null || this.customSearchKey.isEmpty()) {
      // Lowercases the brand and removes whitespace and hyphens, so "Ab Cd-Ef" yields "abcdef".
      return this.brand.toLowerCase().replaceAll("\\s+", "").replaceAll("-", "");
    } else {
      return this.customSearchKey;
    }
  }

  // Lazily computed; -200 marks the value as not yet calculated.
  public double getLuminance() {
    if (this.luminance == -200) {
      // Converts Lab to XYZ, then to Yxy, and scales the first component by 100. Because the
      // result is cached, later changes to paintLab do not change it.
      double[] xyz = ColorConverter.labTo(this.paintLab, ColorSpace.XYZ);
      double[] yxy = ColorConverter.convert(xyz, ColorSpace.XYZ, ColorSpace.YXY);
      this.luminance = yxy[0] * 100;
    }
    return this.luminance;
  }

  @Override
  public int hashCode() {
    return (this.brand + this.paintNumber.toLowerCase(Locale.CANADA)).hashCode();
  }

  public ArrayList<String> getNames(Boolean getAlias) {
    ArrayList<String> nameList = new ArrayList<>();
    if (!this.primaryName.isEmpty()) {
      nameList.add(this.primaryName);
    }
    if (getAlias) {
      for (String current : this.aliases) {
        // Aliases that are empty or start with a dot are skipped; when primaryName is set, it
        // always comes first.
        if (!current.isEmpty() && !current.startsWith(".")) {
          nameList.add(current);
        }
      }
    }
    return nameList;
  }

  // Sets a custom search key for the paint.
  public void setSearchKey(String searchKey) { customSearchKey = searchKey; }

  // Sets the scanned paint color and calculates delta-E.
  public void setScanLab(double[] scanLab) {
    this.scanLab = scanLab;
    // deltaE is computed against the current paintLab, so paintLab must be set before this call;
    // the array is stored as given.
    this.deltaE = ColorConverter.deltaE(this.paintLab, scanLab);
  }
}
