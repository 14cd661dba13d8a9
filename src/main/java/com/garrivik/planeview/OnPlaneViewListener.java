/*
 * Callbacks for selections and clicks on piles, machines, drills and points in the plane view.
 */
package com.garrivik.planeview;

public interface OnPlaneViewListener {
	public void onSelectPilePosition();
	
	public void onSelectPileMachine();
	
	public void onClickDrill(String drillId);
	
	public void onSelectPoint();
	
	public void onLongClickPilePosition(String id);
	
	public void onLongClickPoint(String name);
}
