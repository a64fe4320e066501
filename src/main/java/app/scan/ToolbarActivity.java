package app.scan;

/**
 * A host activity whose toolbar a fragment may title.
 */
public interface ToolbarActivity {
    void setToolbarTitle(String title);
}
