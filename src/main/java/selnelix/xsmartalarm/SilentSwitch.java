/*
 * Wraps an existing layout SwitchCompat and sends its listener and checked state to that view. It
 * keeps the last non-null listener so setCheckedSilently can detach it, change the wrapped switch
 * without firing a callback, then reattach it.
 */
package selnelix.xsmartalarm;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;

public class SilentSwitch extends SwitchCompat
{
	private SwitchCompat mirrorSwitch;
	private OnCheckedChangeListener listener = null;

	public SilentSwitch(Context context)
	{
		super(context);
	}

	public SilentSwitch(Context context, SwitchCompat mirrorSwitch)
	{
		this(context);
		this.mirrorSwitch = mirrorSwitch;
	}

	public void setCheckedSilently(boolean checked)
	{
		setOnCheckedChangeListener(null);
		mirrorSwitch.setChecked(checked);
		setOnCheckedChangeListener(listener);
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
	{
		if(listener != null) this.listener = listener;
		mirrorSwitch.setOnCheckedChangeListener(listener);
	}
}
