// Functions the applet defines in the page window; the page offers none here.
