/*
 * Stand-in for the billing library's settings: the Builder's setters that the SDK calls; create()
 * makes them the settings in force.
 */
package cn.m4399.recharge;

public class RechargeSettings {
	private static RechargeSettings current;

	private final String gameName;
	private final String gameUnion;

	private RechargeSettings(Builder builder) {
		gameName = builder.gameName;
		gameUnion = builder.gameUnion;
	}

	/**
	 * The settings of the last create(), null before any.
	 */
	public static RechargeSettings getCurrent() {
		return current;
	}

	public String getGameName() {
		return gameName;
	}

	public String getGameUnion() {
		return gameUnion;
	}

	public static class Builder {
		private String gameName;
		private String gameUnion;

		public Builder setDebugEnabled(boolean debug) {
			return this;
		}

		public Builder setGameName(String name) {
			gameName = name;
			return this;
		}

		public Builder setGameUnion(String union) {
			gameUnion = union;
			return this;
		}

		public Builder setGameKey(String key) {
			return this;
		}

		public Builder setOrientation(int orientation) {
			return this;
		}

		public Builder setSupportExcess(boolean supportExcess) {
			return this;
		}

		public Builder setGameCurrency(String name, int rate) {
			return this;
		}

		public Builder setIsConsoleGame(boolean console) {
			return this;
		}

		public Builder setPrimarySms(int primarySms) {
			return this;
		}

		public Builder setAfterSalesUrl(String url) {
			return this;
		}

		public Builder setPorderLifeTime(int lifetime) {
			return this;
		}

		public Builder setIabDownloadUrl(String url) {
			return this;
		}

		public Builder setIabMinVersion(int version) {
			return this;
		}

		public RechargeSettings create() {
			current = new RechargeSettings(this);
			return current;
		}
	}
}
