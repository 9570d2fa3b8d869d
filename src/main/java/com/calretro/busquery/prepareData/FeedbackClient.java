package com.calretro.busquery.prepareData;

/**
 * Feedback (experience sharing) on the app's own server. getFeedback posts a comment when one is
 * given (seq: the post it answers, 0 for a new one) and returns the city's feedback list:
 * [{"seq","id","comment","feedbackseq","time"}...], oldest first.
 */
public class FeedbackClient {
	// 由畫面設定, 發表時一併送出
	static String routeCode = "";

	public static void setRouteCode(String code) {
		routeCode = code;
	}

	public static String getFeedback(String city, String id, String comment, String packageName, String serialNo, int seq, String version) {
		String params = "city=" + FeedbackDataFetcher.enc(city) + "&pkg=" + FeedbackDataFetcher.enc(packageName)
				+ "&serial=" + FeedbackDataFetcher.enc(serialNo) + "&version=" + FeedbackDataFetcher.enc(version);
		if (comment != null && !comment.isEmpty()) {
			return FeedbackDataFetcher.download(FeedbackDataFetcher.getSvr() + "feedback", params + "&id=" + FeedbackDataFetcher.enc(id)
					+ "&comment=" + FeedbackDataFetcher.enc(comment) + "&seq=" + seq + "&code=" + FeedbackDataFetcher.enc(routeCode));
		}
		return FeedbackDataFetcher.download(FeedbackDataFetcher.getSvr() + "feedback?" + params, null);
	}
}
