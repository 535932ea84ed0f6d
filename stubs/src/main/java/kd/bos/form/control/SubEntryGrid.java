// Stand-in for the platform's grid of an entry inside an entry (kd.bos).
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
