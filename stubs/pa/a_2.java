// Stand-in for the Flutter embedding's activity callbacks of a plug-in.
package pa;

public interface a_2 {
    void onAttachedToActivity(b_2 binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(b_2 binding);

    void onDetachedFromActivity();
}
