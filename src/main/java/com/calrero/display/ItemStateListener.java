package com.calrero.display;

public interface ItemStateListener {

	void itemStateChanged(Item item);
}
