/* Stand-in for the mobile operator billing SDK's native library megjb: built into libmegjb.so so
   that System.loadLibrary("megjb") finds it. It holds nothing the Java side calls. */
int megjb_loaded(void) { return 1; }
