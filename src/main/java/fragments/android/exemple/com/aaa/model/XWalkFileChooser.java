package fragments.android.exemple.com.aaa.model;

// MainActivity only declares a field of this type.
public class XWalkFileChooser {
}
