/*
 * Holds one chosen practice slot as plain data: its day, row and column in the table, the practice
 * mode, the price, and the start and end times. The constructor fixes all of these. Only
 * consume_course is set later, and it stays 0 until setConsume_course is called.
 */
package cn.cyravan.common;

/**
 * 一个已选的练车时段：第day天表格的第row行第col列，练车模式、单价、起止时间，以及按学时计费时扣除的学时。
 */
public class OrderGood {
	int day;
	int row;
	int col;
	int drive_type;
	double dirve_type_price;
	String starttime;
	String endtime;
	/** 选这个时段扣除的学时（按学时计费时才设置） */
	float consume_course;

	public OrderGood(int day, int row, int col, int drive_type, double dirve_type_price,
			String starttime, String endtime) {
		this.day = day;
		this.row = row;
		this.col = col;
		this.drive_type = drive_type;
		this.dirve_type_price = dirve_type_price;
		this.starttime = starttime;
		this.endtime = endtime;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public int getDrive_type() {
		return drive_type;
	}

	public double getDirve_type_price() {
		return dirve_type_price;
	}

	public String getStarttime() {
		return starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setConsume_course(float consume_course) {
		this.consume_course = consume_course;
	}
}
