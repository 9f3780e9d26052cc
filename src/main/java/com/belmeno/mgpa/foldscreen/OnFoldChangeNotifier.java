package com.belmeno.mgpa.foldscreen;

/**
 * Told the new fold state (FoldScreenHelper.STATUS_*) when it changes.
 */
public interface OnFoldChangeNotifier {
    void onFoldChange(int foldState);
}
