package licenses;

/**
 * A third-party library's license, as read from the licenses asset. Licenses sort by library name.
 */
public final class License implements Comparable<License> {
    public String libraryName;
    public String url;
    public String licenseText;

    @Override
    public final int compareTo(License other) {
        return String.valueOf(this.libraryName).compareToIgnoreCase(String.valueOf(other.libraryName));
    }
}
