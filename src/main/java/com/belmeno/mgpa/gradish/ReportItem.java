/*
 * Describes one report entry by type and name, with an index and count set after construction.
 * Label and description start empty, and they change only if package code assigns the fields
 * directly.
 */
package com.belmeno.mgpa.gradish;

public class ReportItem {
    ReportItemManager.ItemType type;
    int index;
    String name;
    String label = "";
    int count;
    String description = "";

    public ReportItem(ReportItemManager.ItemType type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ReportItemManager.ItemType getType() {
        return this.type;
    }

    public String getLabel() {
        return this.label;
    }

    public int getIndex() {
        return this.index;
    }

    public int getCount() {
        return this.count;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDescription() {
        return this.description;
    }
}
