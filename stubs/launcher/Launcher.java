// Stand-in for the game launcher that the updater starts (a host program, not rebuilt here):
// it prints the arguments it got.
public class Launcher {

	public static void main(String[] args) {
		System.out.println("Launcher started with " + args.length + " args: " + String.join(" ", args));
	}
}
