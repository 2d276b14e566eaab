// The stand-in's placeholder for the vendor's WebView ad script (stubs/VendorServer.java serves it).
window.five__stand_in_script = true;
