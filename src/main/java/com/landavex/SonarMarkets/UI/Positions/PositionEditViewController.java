package com.landavex.SonarMarkets.UI.Positions;
import android.content.Context;
import com.landavex.SonarMarkets.Util.*;
public class PositionEditViewController extends ViewController {
	public String posId; public void init(Context c, String t) {} public void update() {}
}
