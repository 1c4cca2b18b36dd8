// Stand-in for the Flutter embedding's plug-in interface: the engine attaches and detaches a plug-in.
package oa;

public interface c_2 {
    void onAttachedToEngine(b_2 binding);

    void onDetachedFromEngine(b_2 binding);
}
