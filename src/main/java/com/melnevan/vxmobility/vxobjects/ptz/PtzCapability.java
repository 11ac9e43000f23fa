/*
 * Holds one boolean per PTZ command name, recording which commands a camera reports. All command
 * flags start false. parserJsonPtz switches on the flags whose names appear in a JSON array, and
 * the setters can change any flag directly. The isPTZcapability flag starts true and changes only
 * through its setter, never through the parser.
 */
package com.melnevan.vxmobility.vxobjects.ptz;

import org.json.JSONArray;

public class PtzCapability {


	/**
	 * This is the only flag that defaults to true, and parserJsonPtz leaves it unchanged.
	 */
	private boolean isPTZcapability = true;
	/**
	 * This flag and every command flag below start false, so a new object reports no commands
	 * until parserJsonPtz or a setter marks them.
	 */
	private boolean home = false;
	private boolean left = false;
	private boolean right = false;
	private boolean upper = false;
	private boolean lower = false;
	private boolean upperleft = false;
	private boolean upperright = false;
	private boolean lowerleft = false;
	private boolean lowerright = false;
	/**
	 * Each zoom flag matches only its exact quoted name, so the longer "zoomtelemax" and
	 * "zoomwidemax" never switch on zoomtele or zoomwide.
	 */
	private boolean zoomtele = false;
	private boolean zoomwide = false;
	private boolean zoomtelemax = false;
	private boolean zoomwidemax = false;
	private boolean zoomstop = false;
	/**
	 * The four plugin flags follow the same rule. "pluginclic" and "pluginrightclic" are separate
	 * names, and neither one sets the other.
	 */
	private boolean pluginclic = false;
	private boolean pluginarea = false;
	private boolean pluginrightclic = false;
	private boolean pluginzoom = false;
	private boolean continuousptz = false;
	private boolean relativeptz = false;

	public boolean isPTZcapability() {
		return isPTZcapability;
	}

	public void setPTZcapability(boolean isPTZcapability) {
		this.isPTZcapability = isPTZcapability;
	}
	
	public boolean isHome() {
		return home;
	}
	
	public void setHome(boolean home) {
		this.home = home;
	}

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}

	public boolean isRight() {
		return right;
	}

	public void setRight(boolean right) {
		this.right = right;
	}

	public boolean isUpper() {
		return upper;
	}

	public void setUpper(boolean upper) {
		this.upper = upper;
	}

	public boolean isLower() {
		return lower;
	}

	public void setLower(boolean lower) {
		this.lower = lower;
	}

	public boolean isUpperleft() {
		return upperleft;
	}

	public void setUpperleft(boolean upperleft) {
		this.upperleft = upperleft;
	}

	public boolean isUpperright() {
		return upperright;
	}

	public void setUpperright(boolean upperright) {
		this.upperright = upperright;
	}

	public boolean isLowerleft() {
		return lowerleft;
	}
	
	public void setLowerleft(boolean lowerleft) {
		this.lowerleft = lowerleft;
	}

	public boolean isLowerright() {
		return lowerright;
	}

	public void setLowerright(boolean lowerright) {
		this.lowerright = lowerright;
	}

    public boolean isZoomtele() {
        return zoomtele;
    }

    public void setZoomtele(boolean zoomtele) {
        this.zoomtele = zoomtele;
    }

    public boolean isZoomwide() {
        return zoomwide;
    }

    public void setZoomwide(boolean zoomwide) {
        this.zoomwide = zoomwide;
    }

    public boolean isZoomtelemax() {
        return zoomtelemax;
    }

    public void setZoomtelemax(boolean zoomtelemax) {
        this.zoomtelemax = zoomtelemax;
    }

    public boolean isZoomwidemax() {
        return zoomwidemax;
    }

    public void setZoomwidemax(boolean zoomwidemax) {
        this.zoomwidemax = zoomwidemax;
    }

    public boolean isZoomstop() {
        return zoomstop;
    }

    public void setZoomstop(boolean zoomstop) {
        this.zoomstop = zoomstop;
    }

    public boolean isPluginclic() {
        return pluginclic;
    }

    public void setPluginclic(boolean pluginclic) {
        this.pluginclic = pluginclic;
    }

    public boolean isPluginarea() {
        return pluginarea;
    }

    public void setPluginarea(boolean pluginarea) {
        this.pluginarea = pluginarea;
    }

    public boolean isPluginrightclic() {
        return pluginrightclic;
    }

    public void setPluginrightclic(boolean pluginrightclic) {
        this.pluginrightclic = pluginrightclic;
    }

    public boolean isPluginzoom() {
        return pluginzoom;
    }

    public void setPluginzoom(boolean pluginzoom) {
        this.pluginzoom = pluginzoom;
    }

    /**
     * This getter lacks the is prefix the others use. It returns the flag that parserJsonPtz sets
     * for "continuousptz".
     */
    public boolean ContinuousPtz() {
        return continuousptz;
    }

    public void setContinuousPtz(boolean continuousptz) {
        this.continuousptz = continuousptz;
    }
    /**
     * This getter is named like ContinuousPtz and returns the flag that parserJsonPtz sets for
     * "relativeptz".
     */
    public boolean RelativePtz() {
        return relativeptz;
    }

    public void setRelativePtz(boolean relativeptz) {
        this.relativeptz = relativeptz;
    }



    /**
     * Tests each command name, in quotes, as a substring of the array's whole JSON text, not against
     * individual elements. Only whole quoted names match. An array holding only
     * "upperleft" sets only upperleft. "zoomtelemax" does not set zoomtele, and
     * "pluginrightclic" does not set right. Flags are only ever set to true here, so calling this
     * again with another array adds to the earlier results instead of replacing them.
     */
    public void parserJsonPtz(JSONArray array)
	{
		// Each check is independent and rebuilds the array's text, so one array can switch on
		// several flags. For example, ["left","zoomtele"] sets left and zoomtele and leaves the
		// rest as they were, while [] sets nothing. Because the whole text is searched, a quoted
		// name anywhere counts, including a key in a nested object such as [{"home":1}].
		if (array.toString().contains("\"home\"")) 
			this.setHome(true);
		if (array.toString().contains("\"left\"")) 
			this.setLeft(true);
		if (array.toString().contains("\"right\"")) 
			this.setRight(true);
		if (array.toString().contains("\"upper\"")) 
			this.setUpper(true);
		if (array.toString().contains("\"lower\"")) 
			this.setLower(true);
		if (array.toString().contains("\"upperleft\"")) 
			this.setUpperleft(true);
		if (array.toString().contains("\"upperright\"")) 
			this.setUpperright(true);
		if (array.toString().contains("\"lowerleft\"")) 
			this.setLowerleft(true);
		if (array.toString().contains("\"lowerright\"")) 
			this.setLowerright(true);
        // No check reads another flag, so the order of the checks does not change the result.
        // Supporting a new name takes one more check here plus a field with accessors.
        if (array.toString().contains("\"zoomtele\""))
            this.setZoomtele(true);
        if (array.toString().contains("\"zoomwide\""))
            this.setZoomwide(true);
        if (array.toString().contains("\"zoomtelemax\""))
            this.setZoomtelemax(true);
        if (array.toString().contains("\"zoomwidemax\""))
            this.setZoomwidemax(true);
        if (array.toString().contains("\"zoomstop\""))
            this.setZoomstop(true);
        if (array.toString().contains("\"pluginclic\""))
            this.setPluginclic(true);
        if (array.toString().contains("\"pluginarea\""))
            this.setPluginarea(true);
        if (array.toString().contains("\"pluginrightclic\""))
            this.setPluginrightclic(true);
        if (array.toString().contains("\"pluginzoom\""))
            this.setPluginzoom(true);
        // The two mode names are tested like the rest. Their flags are read back through
        // ContinuousPtz and RelativePtz.
        if (array.toString().contains("\"continuousptz\""))
            this.setContinuousPtz(true);
        if (array.toString().contains("\"relativeptz\""))
            this.setRelativePtz(true);
    }
	
}
