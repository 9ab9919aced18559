package com.telsarix.tsenginesuite;

/**
 * Objects kept by ObjectPool; the instance number is the pool slot, or -1 for objects outside the
 * pool.
 */
public interface Instance
{
	/**
	 * create instance
	 * @return instance
	 */
	Instance newInstance();

	/**
	 * destroy instance
	 */
	void finalizeInstance();

	/**
	 * set instance number
	 * @param number
	 */
	void setInstanceNumber(int number);

	/**
	 * get instance number
	 * @return
	 */
	int getInstanceNumber();
}
