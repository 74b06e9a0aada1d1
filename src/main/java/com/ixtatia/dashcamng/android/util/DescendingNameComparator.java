/*
 * Orders FileInfo objects by name in reverse string order, so sorting puts "b" before "a".
 */
package com.ixtatia.dashcamng.android.util;

import com.ixtatia.dashcamng.android.model.FileInfo;

import java.util.Comparator;

public class DescendingNameComparator implements Comparator<FileInfo> {
    @Override
    public int compare(FileInfo o1, FileInfo o2) {
        return o2.getName().compareTo(o1.getName());
    }
}
