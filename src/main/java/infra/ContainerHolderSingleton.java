package infra;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the Tag Manager container holder loaded at start, for later refreshes.
 */
public class ContainerHolderSingleton {
	private static ContainerHolder containerHolder;

	private ContainerHolderSingleton() {
	}

	public static ContainerHolder getContainerHolder() {
		return containerHolder;
	}

	public static void setContainerHolder(ContainerHolder holder) {
		containerHolder = holder;
	}
}
