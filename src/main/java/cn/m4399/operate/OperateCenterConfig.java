/*
 * Holds the process-wide operate-center settings in a lazily created singleton that is filled only
 * through its nested Builder. A caller creates a Builder from any Context, which first sets
 * defaults and keeps the application context, then chains setters and calls build(), which copies
 * every builder field into the singleton in one step. Until build() runs, getConfig() returns an
 * instance whose fields are still Java defaults (null, false, 0). A later build() overwrites all
 * fields, including ones the caller did not set.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ActivityInfo;

/**
 * 运营中心的配置
 *
 */
public class OperateCenterConfig {

	public final static int GAME_TYPE_CONSOLE = 0;

	/**
	 * Created on the first getConfig() call and shared by every caller afterwards.
	 */
	private static OperateCenterConfig mInstance = null;

	private Context mAppContext;
	private boolean mDebugEnabled;// Debug模式
	private int mOrientation;
	private boolean mSupportExcess;// 是否允许充值金额不一致
    private String  mGameKey;
    private String mGameName;
	private String mGameChannel;// 渠道号

	private OperateCenterConfig() {
	}

	public static OperateCenterConfig getConfig() {
		if (null == mInstance) {
			mInstance = new OperateCenterConfig();
		}
		return mInstance;
	}

	public boolean isDebugEnabled() {
		return mDebugEnabled;
	}

	public Context getAppContext() {
		return mAppContext;
	}

	/**
	 * Writes through mInstance rather than this; build() reaches it via getConfig(), so both refer
	 * to the same object.
	 */
	private void apply(Builder builder) {
		mInstance.mAppContext = builder.appContext;
		mInstance.mDebugEnabled = builder.debugEnabled;
		mInstance.mOrientation = builder.orientation;
		mInstance.mSupportExcess = builder.supportExcess;
		mInstance.mGameKey = builder.gameKey;
		mInstance.mGameName = builder.gameName;
		mInstance.mGameChannel = builder.gameChannel;
	}

    public int getOrientation() {
        return mOrientation;
    }

    public boolean isSupporExcess() {
        return mSupportExcess;
    }

    public String getGameKey() {
        return mGameKey;
    }


	public String getGameName() {
		return mGameName;
	}

    public String getGameChannel(){
        return mGameChannel;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OperateCenterConfig{");
        sb.append("mAppContext=").append(mAppContext);
        sb.append(", mDebugEnabled=").append(mDebugEnabled);
        sb.append(", mOrientation=").append(mOrientation);
        sb.append(", mSupportExcess=").append(mSupportExcess);
        sb.append(", mGameKey='").append(mGameKey).append('\'');
        sb.append(", mGameName='").append(mGameName).append('\'');
        sb.append(", mGameChannel='").append(mGameChannel).append('\'');
        sb.append('}');
        return sb.toString();
    }

	public static class Builder {

		Context appContext;
		boolean debugEnabled;
		int orientation;
		boolean supportExcess;
		String gameKey;
		String gameName;
		String gameChannel;

		/**
		 * Defaults are set before the context is stored, so every builder starts from landscape,
		 * debug off, excess off and the sample game values; keeping the application context rather
		 * than ctx stops the config from holding an Activity.
		 */
		public Builder(Context ctx) {
			setDefaults();
			this.appContext = ctx.getApplicationContext();
		}

		public Builder setDebugEnabled(boolean debugMode) {
			this.debugEnabled = debugMode;
			return this;
		}

		/**
		 * Accepts only these four orientation constants; any other value, such as
		 * SCREEN_ORIENTATION_UNSPECIFIED, is ignored and the previous value (landscape by default)
		 * stays.
		 */
		public Builder setOrientation(int orientation) {
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					|| orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					|| orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
					|| orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
				this.orientation = orientation;
			}
			return this;
		}

		public Builder setSupportExcess(boolean supportExcess) {
			this.supportExcess = supportExcess;
			return this;
		}

        public Builder setGameKey(String gameKey) {
			this.gameKey = gameKey;
			return this;
		}

        public Builder setGameName(String gameName) {
			this.gameName = gameName;
			return this;
		}

        public Builder setGameChannel(String channel) {
            this.gameChannel = channel;
            return this;
        }

        /**
         * Returns nothing; the result is published into the shared singleton and read back with
         * getConfig().
         */
        public void build() {
			OperateCenterConfig.getConfig().apply(this);
		}

		private void setDefaults() {
			// 默认不开启调试输出
			debugEnabled = false;
			// 默认横屏
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			// 默认不允许金额不一致
			supportExcess = false;
			// 默认测试游戏
			gameKey = "40027";
			gameName = "测试游戏";
			gameChannel = "示例平台";
        }
	}
}
