// Stand-in for the Qiniu network diagnosis library's Output (com.qiniu:android-netdiag is
// not served by any registry): receives the progress text of a diagnosis.
package com.qiniu.android.netdiag;

public interface Output {
    void write(String line);
}
