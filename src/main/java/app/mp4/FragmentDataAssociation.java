package app.mp4;

/**
 * Associates a screen name tag with fragment data
 */
public final class FragmentDataAssociation {

    public FragmentData fragmentData;
    public String tagScreenName;


    @Override
    public String toString() {
        // Either field may be null; string concatenation prints it as "null".
        return "UXCamFragmentDataAssociate{" +
                "tagScreenName='" + tagScreenName + '\'' +
                ", uxCamFragmentData=" + fragmentData +
                '}';
    }
}
