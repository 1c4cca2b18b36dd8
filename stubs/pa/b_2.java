// Stand-in for the Flutter embedding's activity binding; the plug-in reads nothing from it.
package pa;

public class b_2 {
}
