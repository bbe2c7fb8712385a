package com.dornevia.whitebox.core.utilities;

/**
 * Version signature
 *
 */
public class VersionSignature {
	/**
	 * Major
	 */
	public int major = 0;
	/**
	 * Minor
	 */
	public int minor = 0;
	/**
	 * Build
	 */
	public int build = 0;

    public VersionSignature(String version) {
        String[] tokens = version.split("\\.");
        this.major = Integer.valueOf(tokens[0]);
        this.minor = Integer.valueOf(tokens[1]);
        this.build = Integer.valueOf(tokens[2]);
    }

    public VersionSignature(String version, String separator) {
        String[] tokens = version.split(separator);
        this.major = Integer.valueOf(tokens[0]);
        this.minor = Integer.valueOf(tokens[1]);
        this.build = Integer.valueOf(tokens[2]);
    }

    public VersionSignature(int major, int minor, int build) {
        super();
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    @Override
    public String toString() {
        return String.valueOf(this.major) + "." + String.valueOf(this.minor) + "." + String.valueOf(this.build);
    }
	
    /**
     * Compare signature
     * @param signature Given signature
     * @return True if current calling instance is same to parameter
     */
	public boolean IsEqual(VersionSignature signature) {
		return signature.minor == this.minor &&
			   signature.major == this.major &&
			   signature.build == this.build;
	}

    /**
     * Compare if current signature is greater than given signature
     * @param signature Given signature
     * @return True if current calling instance is greater than parameter
     */
	public boolean IsGreaterThan(VersionSignature signature) {
		if(this.major > signature.major)
			return true;
		if(this.major < signature.major)
			return false;
		if(this.minor > signature.minor)
			return true;
		if(this.minor < signature.minor)
			return false;
		if(this.build > signature.build)
			return true;
		return false;
	}

    /**
     * Compare if current signature is less than given signature
     * @param signature Given signature
     * @return True if current calling instance is less than parameter
     */
	public boolean IsLessThan(VersionSignature signature) {
		if(this.major < signature.major)
			return true;
		if(this.major > signature.major)
			return false;
		if(this.minor < signature.minor)
			return true;
		if(this.minor > signature.minor)
			return false;
		if(this.build < signature.build)
			return true;
		return false;
	}

    /**
     * Return version signature build with given string
     * @param version Version in string format
     * @return VersionSignature
     */
    public static VersionSignature parseString(String version) {
        VersionSignature versionSignature = null;

        try {
            if (version == null || version.isEmpty()) {
                versionSignature = null;
            } else {
                String[] versionParts = version.split("\\.");

                if (versionParts.length == 3) {
                    versionSignature = new VersionSignature(Integer.parseInt(versionParts[0]), Integer.parseInt(versionParts[1]), Integer.parseInt(versionParts[2]));
                } else {
                    String[] tokens = version.split("build");
                    int build =  Integer.parseInt(tokens[1]);
                    int majorMinor = Integer.parseInt(tokens[0].toUpperCase().replace("V", ""));
                    int major = majorMinor / 256;
                    int minor = majorMinor % 256;

                    versionSignature = new VersionSignature(major, minor, build);
                }
            }
        } catch (Exception ex) {

        }

        return versionSignature;
    }
}
