/*
 * Base for the platform adapters. init pulls three id mappers and the app key, secret and id out
 * of the manifest meta-data through Configuration, and the getters expose them to subclasses.
 * Every feature method throws FeatureNotSupportException unless a subclass overrides it, and
 * isLoggedIn answers false. Each one-argument update method forwards to its callback overload with
 * a null callback, so a subclass that overrides only the callback form covers both. init reads
 * through SNSPlatformManager's activity, so that activity must exist before init runs.
 */
package me.gall.skuld.adapter;

import android.graphics.Bitmap;

import java.util.Map;

import me.gall.skuld.SNSPlatformManager;
import me.gall.skuld.util.Configuration;
import me.gall.skuld.util.DataMapper;

import org.ixbefen.models.AppData;
import org.ixbefen.models.skuld.Achievement;
import org.ixbefen.models.skuld.Application;
import org.ixbefen.models.skuld.Billing;
import org.ixbefen.models.skuld.Challenge;
import org.ixbefen.models.skuld.Lobby;
import org.ixbefen.models.skuld.Player;
import org.ixbefen.models.skuld.Score;

/**
 * Package-private, so only adapters in this package can extend it.
 */
abstract class AbstractSNSPlatformAdapter implements SNSPlatformAdapter{
	
	/**
	 * id, key and appSecret come from the manifest in init; they are null when there is no
	 * meta-data bundle or the package lookup fails.
	 */
	private String id;
	private String key;
	private String appSecret;
	/**
	 * Each mapper stays null unless its meta-data lookup gives a non-null value, so callers of the
	 * getters must handle null.
	 */
	private DataMapper<String> leaderboardIdMapper;
	private DataMapper<String> achievementIdMapper;
	private DataMapper<String> billingIdMapper;
	
	public static final String META_TAG_SKULD_LEADERBOARD_ID_MAPPER="SKULD_LEADERBOARD_ID_MAPPER";
	public static final String META_TAG_SKULD_ARCHIEVEMENT_ID_MAPPER="SKULD_ARCHIEVEMENT_ID_MAPPER";
	public static final String META_TAG_SKULD_BILLING_ID_MAPPER="SKULD_BILLING_ID_MAPPER";
	public static final String META_TAG_SKULD_ADAPTER_APP_KEY = "SKULD_ADAPTER_APP_KEY";
	public static final String META_TAG_SKULD_ADAPTER_APP_SECRET = "SKULD_ADAPTER_APP_SECRET";
	public static final String META_TAG_SKULD_ADAPTER_APP_ID = "SKULD_ADAPTER_APP_ID";
	
	// Reads the id mappers (";"-separated lists) and the app credentials from the manifest meta-data.
	@Override
	public void init(Map<String,String> extProperties){
		// The value is split on ";" and numbered from 1, so "a;b;c" becomes {1:"a", 2:"b", 3:"c"},
		// and getValueAt(2) returns "b".
		String lID=Configuration.getManifestMetaValue(SNSPlatformManager.getActivity(), META_TAG_SKULD_LEADERBOARD_ID_MAPPER);
		if(lID!=null)
			setLeaderboardIdMapper((new DataMapper<String>()).fillFromArray(lID.split(";")));
		
		String aID=Configuration.getManifestMetaValue(SNSPlatformManager.getActivity(), META_TAG_SKULD_ARCHIEVEMENT_ID_MAPPER);
		if(aID!=null)
			setAchievementIdMapper((new DataMapper<String>()).fillFromArray(aID.split(";")));
		
		String bID=Configuration.getManifestMetaValue(SNSPlatformManager.getActivity(), META_TAG_SKULD_BILLING_ID_MAPPER);
		if(bID!=null)
			setBillingIdMapper((new DataMapper<String>()).fillFromArray(bID.split(";")));
		
		// These three are set even when the lookup gives null, which overwrites anything a setter
		// stored before init; a mapper is only replaced when its lookup is non-null.
		this.setKey(Configuration.getManifestMetaValue(SNSPlatformManager.getActivity(), META_TAG_SKULD_ADAPTER_APP_KEY));
		this.setAppSecret(Configuration.getManifestMetaValue(SNSPlatformManager.getActivity(), META_TAG_SKULD_ADAPTER_APP_SECRET));
		this.setId(Configuration.getManifestMetaValue(SNSPlatformManager.getActivity(), META_TAG_SKULD_ADAPTER_APP_ID));
	}
	
	@Override
	public boolean isLoggedIn(){
		// Base answer; a subclass must override it to report a session.
		return false;
	}

	public String getId() {
		return id;
	}

	public String getKey() {
		return key;
	}
	
	public String getPlatformName(){
		// Returns the manager's app id, not the id field read from the manifest.
		return SNSPlatformManager.getAppId();
	}
	
	public String getAppSecret() {
		return appSecret;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public void setLeaderboardIdMapper(DataMapper<String> leaderboardIdMapper){
		this.leaderboardIdMapper=leaderboardIdMapper;
	}
	
	public DataMapper<String> getLeaderboardIdMapper(){
		return this.leaderboardIdMapper;
	}
	
	public DataMapper<String> getAchievementIdMapper() {
		return achievementIdMapper;
	}

	public void setAchievementIdMapper(DataMapper<String> achievementIdMapper) {
		this.achievementIdMapper = achievementIdMapper;
	}
	
	public DataMapper<String> getBillingIdMapper() {
		return billingIdMapper;
	}

	public void setBillingIdMapper(DataMapper<String> billingIdMapper) {
		this.billingIdMapper = billingIdMapper;
	}
	
	@Override
	public Player getPlayer(boolean isCompress){
		// None of these methods declares a throws clause, so FeatureNotSupportException must be
		// unchecked and reaches the caller at run time.
		throw new FeatureNotSupportException("getCurrentPlayer() is not supported yet.");
	}

	@Override
	public AppData getAppData(Player player){
		throw new FeatureNotSupportException("getAppData(Player player) is not supported yet.");
	}

	@Override
	public void uploadImage(String msg,Bitmap bitmap){
		throw new FeatureNotSupportException("share(String msg, Bitmap bitmap) is not supported yet.");
	}

	@Override
	public void updateAppData(AppData appData) {
		// The same delegation holds for achievements, billing, challenges and scores, so each
		// one-argument form throws only because its callback form does.
		updateAppData(appData, null);
	}

	@Override
	public void updateAppData(AppData appData, AsyncResultCallback<AppData> callback){
		throw new FeatureNotSupportException("update(AppData appData) is not supported yet.");
	}

	@Override
	public void updateAchievement(Achievement achievement) {
		updateAchievement(achievement, null);
	}

	@Override
	public void updateAchievement(Achievement achievement, AsyncResultCallback<Achievement> callback){
		throw new FeatureNotSupportException("update(Achievement achievement) is not supported yet.");
	}
	
	@Override
	public void updateBilling(Billing billing) {
		updateBilling(billing, null);
	}
	
	@Override
	public void updateBilling(Billing billing, AsyncResultCallback<Billing> callback){
		throw new FeatureNotSupportException("update(Billing billing) is not supported yet.");
	}

	@Override
	public void updateChallenge(Challenge challenge){
		updateChallenge(challenge,null);
	}
	
	@Override
	public void updateChallenge(Challenge challenge,AsyncResultCallback<Challenge> callback){
		throw new FeatureNotSupportException("update(Challenge challenge) is not supported yet.");
	}

	@Override
	public void updateScore(Score score){
		updateScore(score,null);
	}
	
	@Override
	public void updateScore(Score score,AsyncResultCallback<Score> callback){
		throw new FeatureNotSupportException("update(Score score) is not supported yet.");
	}

	@Override
	public Player[] getLobbyPlayers(Lobby lobby, int playerCount){
		// The base ignores playerCount; its meaning is left to the overriding subclass.
		throw new FeatureNotSupportException("pickRandomPlayers(Lobby lobby) is not supported yet.");
	}
	
	@Override
	public Application getApplication(){
		throw new FeatureNotSupportException("getCurrentApplication() is not supported yet.");
	}
	
	@Override
	public Lobby getLobby(){
		throw new FeatureNotSupportException("getCurrentLobby() is not supported yet.");
	}

	@Override
	public Player getPlayerDetail(Player player){
		throw new FeatureNotSupportException("update(Player player) is not supported yet.");
	}
}
