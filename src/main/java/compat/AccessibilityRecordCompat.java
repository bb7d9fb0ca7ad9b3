package compat;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

public class AccessibilityRecordCompat {
	/**
	 * 접근성 이벤트 발생우너소에 대한 최대 스크롤 X 값을 변경 한다.
	 * 
	 * @param record 이벤트 객체
	 * @param maxScrollX 최대 스크롤 X 값
	 */
	public static void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
		// setMaxScrollX exists only from API 15 (ICE_CREAM_SANDWICH_MR1). On older platforms the
		// call is skipped and the record is left unchanged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			record.setMaxScrollX(maxScrollX);
		}
	}

	/**
	 * 접근성 이벤트 발생우너소에 대한 최대 스크롤 Y 값을 변경 한다.
	 * 
	 * @param record 이벤트 객체
	 * @param maxScrollY 최대 스크롤 Y 값
	 */
	public static void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
		// Same API 15 guard as setMaxScrollX.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			record.setMaxScrollY(maxScrollY);
		}
	}
}
