/*
 * Auto-repeat for a held bar button: each run marks the long press as fired, reports the item as a
 * non-tap pick and reschedules itself while the item stays pickable.
 */
package app.dranovo;

class RepeatPressTask implements Runnable {
	final TouchButtonBar owner;

  RepeatPressTask(TouchButtonBar owner) { this.owner = owner; }

	@Override
	public void run() {
		owner.longPressFired = true;
		BarItem item = owner.items.get(owner.pressedIndex);
		if (owner.isPickable(item.id)) {
			owner.onItemPressed(item.id);

			if (owner.pickListener != null)
				owner.pickListener.onActionPicked(item.id, false);
			owner.onItemPicked(item.kind, item.id);
			// The delay drops 5 ms per run, 200, 195, 190 and so on, and is clamped to 1 ms from
			// the 41st run.
			int delay = 200 - owner.pressCount++ * 5;
			owner.handler.postDelayed(this, (delay < 1) ? 1 : delay);
		}
	}
}
