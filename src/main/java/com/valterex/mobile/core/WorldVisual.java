package com.valterex.mobile.core;

/** A still graphic or a projectile in the scene. */
public final class WorldVisual {
	public final int id, x, y, endX, endY, plane, height, endHeight, delay, finish, target, slope, front;
	public final boolean projectile;
	public final ActorVisual effect;
	/** How long a projectile flies, in milliseconds: it lands at finish, counted in 20 ms cycles. */
	public final long duration;
	WorldVisual(int id, int x, int y, int plane, int height, int delay) {
		// A still graphic ends where it starts. Finish 0 gives duration 0, and it is never a
		// projectile.
		this(id, x, y, x, y, plane, height, height, delay, 0, 0, 0, 0, false);
	}
	WorldVisual(int id, int x, int y, int endX, int endY, int plane, int height, int endHeight, int delay, int finish,
			int target, int slope, int front, boolean projectile) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.endX = endX;
		this.endY = endY;
		this.plane = plane;
		this.height = height;
		this.endHeight = endHeight;
		this.delay = delay;
		this.finish = finish;
		this.target = target;
		this.slope = slope;
		this.front = front;
		this.projectile = projectile;
		// The effect's clock starts here, so its elapsed() counts from when this visual was built.
		effect = new ActorVisual(id, height, delay);
		// For example, finish 50 gives 1000 ms.
		duration = finish * 20L;
	}
}
