/*
 * Declares the Retrofit service for the backend's v2 HTTP API, with one method per relative
 * endpoint. Retrofit builds the implementation at runtime. Each parameter becomes a query-string
 * entry, or a path segment for the {issuesMethod} and {articleMethod} placeholders. The caller
 * executes or enqueues the returned Call against the base URL the Retrofit instance was built
 * with. Most calls carry the session token as a plain query parameter, and even the POST methods
 * put all their values in the query string rather than a body. Boxed Integer parameters may be
 * passed as null, and Retrofit then leaves them out of the URL.
 */
package ru.fensazo.android.api.interfaces;

import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.fensazo.android.api.object.ApiPromoResponse;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CommentObject;
import ru.fensazo.android.api.object.CommentsResponse;
import ru.fensazo.android.api.object.EditorSelectionResponse;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.PartnersResponse;
import ru.fensazo.android.api.object.PushResponse;
import ru.fensazo.android.api.object.RateObject;
import ru.fensazo.android.api.object.RatesResponse;
import ru.fensazo.android.api.object.SearchResponse;
import ru.fensazo.android.api.object.SendPasswordResponse;
import ru.fensazo.android.api.object.SharedObject;
import ru.fensazo.android.api.object.StatisticIssueOpenResponse;
import ru.fensazo.android.api.object.StatisticIssueResponse;

public interface ApiInterface {

    /**
     * type and post_id together address the rated item. addRate, listRates, listComments and
     * addComment take the same pair in the same order.
     */
    @GET("v2/rates.get")
    Call<RateObject> getRate(@Query("type") int type,
                             @Query("post_id") int post_id,
                             @Query("token") String token);

    /**
     * stars is a float, so Retrofit writes it through String.valueOf: 4.5f goes out as stars=4.5
     * and 4f as stars=4.0.
     */
    @GET("v2/rates.add")
    Call<RateObject> addRate(@Query("type") int type,
                             @Query("post_id") int post_id,
                             @Query("stars") float stars,
                             @Query("token") String token);

    @GET("v2/rates.list")
    Call<RatesResponse> listRates(@Query("type") int type,
                                  @Query("post_id") int post_id,
                                  @Query("token") String token);


    /**
     * Push state is addressed by the device_id string, which every push call except pushTopics
     * sends.
     */
    @GET("v2/push.get")
    Call<PushResponse> isPushEnabled(@Query("device_id") String device_id,
                                     @Query("token") String token);

    /**
     * disable is an int, so the flag travels as a number such as disable=1 rather than as true or
     * false.
     */
    @GET("v2/push.set")
    Call<Integer> disablePushes(@Query("device_id") String device_id,
                                @Query("disable") int disable,
                                @Query("token") String token);

    /**
     * Registration sends both device_token and device_id, while unregisterForPushes sends only
     * device_id.
     */
    @GET("v2/push.register-device")
    Call<Integer> registerForPushes(@Query("device_token") String device_token,
                                    @Query("device_id") String device_id,
                                    @Query("token") String token);

    @GET("v2/push.unregister-device")
    Call<Integer> unregisterForPushes(@Query("device_id") String device_id,
                                      @Query("token") String token);

    /**
     * debug is an int flag. The reply is read into a Set, so repeated topic names collapse to one
     * entry.
     */
    @GET("v2/push.topics")
    Call<Set<String>> pushTopics(@Query("debug") int debug,
                        @Query("token") String token);

    /**
     * Returns a CommentsResponse wrapper, while addComment returns a single CommentObject.
     */
    @GET("v2/comments.list")
    Call<CommentsResponse> listComments(@Query("type") int type,
                                        @Query("post_id") int post_id,
                                        @Query("token") String token);

    /**
     * The comment text rides in the query string of a GET. Retrofit percent-encodes it, so spaces
     * and non-ASCII letters are sent encoded.
     */
    @GET("v2/comments.add")
    Call<CommentObject> addComment(@Query("type") int type,
                           @Query("post_id") int post_id,
                           @Query("comment") String comment,
                           @Query("token") String token);

    /**
     * Favoriting comes in mirrored pairs for issues and articles. Each call takes just the item id
     * and token and replies with a bare Integer.
     */
    @GET("v2/issue.favorite")
    Call<Integer> favorIssue(@Query("issue_id") int issue_id,
                             @Query("token") String token);
    @GET("v2/issue.unfavorite")
    Call<Integer> unfavorIssue(@Query("issue_id") int issue_id,
                               @Query("token") String token);
    @GET("v2/article.favorite")
    Call<Integer> favorArticle(@Query("article_id") int article_id,
                               @Query("token") String token);
    @GET("v2/article.unfavorite")
    Call<Integer> unfavorArticle(@Query("article_id") int article_id,
                             @Query("token") String token);

    /**
     * Bookmarks take the page as a String, while getBookmarkedPages reads pages back as a
     * Set<Integer>, so callers convert between the two forms, for example page 12 is sent as "12".
     * The reply type here is plain Object.
     */
    @GET("v2/bookmark.add")
    Call<Object> addBookmark(@Query("id") int id,
                             @Query("page") String page,
                             @Query("token") String token);
    @GET("v2/bookmark.remove")
    Call<Object> removeBookmark(@Query("id") int id,
                                @Query("page") String page,
                                @Query("token") String token);
    @GET("v2/bookmark.pages")
    Call<Set<Integer>> getBookmarkedPages(@Query("id") int id,
                                @Query("token") String token);



    /**
     * Both share calls take only an id and token and return the same SharedObject type.
     */
    @GET("v2/share.article")
    Call<SharedObject> shareArticle(@Query("id") int id,
                                    @Query("token") String token);

    @GET("v2/share.issue")
    Call<SharedObject> shareIssue(@Query("id") int id,
                                  @Query("token") String token);

    /**
     * The Java parameter articleId is sent under the query name id.
     */
    @GET("v2/event.article-readed")
    Call<FensazoResponse> eventArticleRead(@Query("id") int articleId,
                                          @Query("token") String token);

    /**
     * Paging is offset-based: count=20 with offset=40 asks for the third block of twenty. sort and
     * rev are strings passed through as given, and a null one is left out of the URL.
     */
    @GET("v2/article.list")
    Call<ArticlesResponse> articleByCategory(@Query("category_id") int category_id,
                                             @Query("extended") int extended,
                                             @Query("token") String token,
                                             @Query("count") int count,
                                             @Query("offset") int offset,
                                             @Query("sort") String sort,
                                             @Query("rev") String rev);

    /**
     * Takes only a language code and no token, unlike most calls here.
     */
    @GET("v2/category.list")
    Call<CategoriesResponse> categoriesList(@Query("lang") String lang);

    /**
     * search sends no token. full is a String here, while the issue calls take full as an int, and
     * pre_tag and post_tag are sent as given.
     */
    @GET("v2/search")
    Call<SearchResponse> search(@Query("q") String query,
                                @Query("full") String full,
                                @Query("offset") int offset,
                                @Query("count") int count,
                                @Query("pre_tag") String pre_tag,
                                @Query("post_tag") String post_tag);

    @GET("v2/search.autocomplete")
    Call<Set<String>> searchAutocomplete(@Query("q") String query,
                                         @Query("count") int count,
                                         @Query("token") String token);

    /**
     * The caller picks the endpoint by filling {issuesMethod}, so "issue.list" yields
     * v2/issue.list. Primitive ints are always sent, while a null magazine_id, favorite, issue_id,
     * type_id or filter_by_country is omitted. So issues("issue.list", 20, 0, null, null, 0, 1, 0,
     * token, 0, null, null, null) sends only count, offset, free, extended, full, token and
     * distinct.
     */
    @GET("v2/{issuesMethod}")
    Call<IssuesResponse> issues(@Path("issuesMethod") String type,
                                                     @Query("count") int count,
                                                     @Query("offset") int offset,
                                                     @Query("magazine_id") Integer magazine_id,
                                                     @Query("favorite") Integer favorite,
                                                     @Query("free") int free,
                                                     @Query("extended") int extended,
                                                     @Query("full") int full,
                                                     @Query("token") String token,
                                                     @Query("distinct") int distinct,
                                                     @Query("issue_id") Integer issue_id,
                                                     @Query("type_id") Integer type_id,
                                                     @Query("filter_by_country") Integer filter_by_country);

    /**
     * Takes the same parameters as issues minus the path segment, but the endpoint is fixed and
     * the reply is read as EditorSelectionResponse instead of IssuesResponse.
     */
    @GET("v2/issue.editorselection")
    Call<EditorSelectionResponse> issuesEditorSelection(@Query("count") int count,
                                                   @Query("offset") int offset,
                                                   @Query("magazine_id") Integer magazine_id,
                                                   @Query("favorite") Integer favorite,
                                                   @Query("free") int free,
                                                   @Query("extended") int extended,
                                                   @Query("full") int full,
                                                   @Query("token") String token,
                                                   @Query("distinct") int distinct,
                                                   @Query("issue_id") Integer issue_id,
                                                   @Query("type_id") Integer type_id,
                                                   @Query("filter_by_country") Integer filter_by_country);


    /**
     * Three methods share the {articleMethod} pattern, and the two named articles are Java
     * overloads told apart by their parameter lists. Only this one sends favorite and order, and a
     * null value for either is dropped from the URL.
     */
    @GET("v2/{articleMethod}")
    Call<ArticlesResponse> articles(@Path("articleMethod") String type,
                                    @Query("count") int count,
                                    @Query("offset") int offset,
                                    @Query("favorite") Integer favorite,
                                    @Query("order") String order,
                                    @Query("extended") int extended,
                                    @Query("token") String token,
                                    @Query("sort") String sort,
                                    @Query("rev") String rev);

    /**
     * Like the first articles overload, but sends free in place of favorite and order.
     */
    @GET("v2/{articleMethod}")
    Call<ArticlesResponse> articlesWithPagination(@Path("articleMethod") String type,
                                    @Query("count") int count,
                                    @Query("offset") int offset,
                                    @Query("free") int free,
                                    @Query("extended") int extended,
                                    @Query("token") String token,
                                    @Query("sort") String sort,
                                    @Query("rev") String rev);

    /**
     * The shortest overload sends no count, offset or rev at all.
     */
    @GET("v2/{articleMethod}")
    Call<ArticlesResponse> articles(@Path("articleMethod") String type,
                                         @Query("free") int free,
                                         @Query("extended") int extended,
                                         @Query("token") String token,
                                         @Query("sort") String sort);



    /**
     * category_id is a String here, while articleByCategory takes it as an int. offset also comes
     * before count in this signature, so positional callers must not swap them.
     */
    @GET("v2/issue.list")
    Call<IssuesResponse> issuesByCategory(@Query("category_id") String category_id,
                                                                @Query("offset") int offset,
                                                                @Query("count") int count,
                                                                @Query("extended") int extended,
                                                                @Query("full") int full,
                                                                @Query("has_articles") int has_articles,
                                                                @Query("token") String token,
                                                                @Query("distinct") int distinct,
                                                                @Query("type_id") Integer type_id);
    @Deprecated
    @GET("v2/issue.articles")
    Call<ArticlesResponse> issueArticles(@Query("id") int id,
                                         @Query("token") String token,
                                         @Query("all") int all_);

    /**
     * The Java parameter named type is sent under the query name extended, not type.
     */
    @GET("v2/issue.download-article")
    Call<ArticleObject> downloadArticle(@Query("id") int id,
                                        @Query("token") String token,
                                        @Query("extended") int type);

    /**
     * Fetches one issue by id, and both extended and full are required ints here.
     */
    @GET("v2/issue.get")
    Call<IssueObject> issue(@Query("id") int id,
                            @Query("token") String token,
                            @Query("extended") int extended,
                            @Query("full") int full);

    /**
     * Also deprecated. Its order is id, extended, token, while issue takes token before extended.
     */
    @Deprecated
    @GET("v2/issue.download")
    Call<IssueResponseEx> issuePages(@Query("id") int id,
                                     @Query("extended") int extended,
                                     @Query("token") String token);

    /**
     * The purchase call is a GET carrying only the issue id and token, and it replies with the
     * generic FensazoResponse.
     */
    @GET("v2/issue.buy")
    Call<FensazoResponse> issueBuy(@Query("id") int id,
                                 @Query("token") String token);

    /**
     * Every paging and detail parameter is a boxed Integer. Passing null for any of them drops it
     * from the URL, so only the token is certain to be sent.
     */
    @GET("v2/issue.bought")
    Call<IssuesResponse> issueBought(@Query("token") String token,
                                              @Query("count") Integer count,
                                              @Query("offset") Integer offset,
                                              @Query("extended") Integer extended,
                                              @Query("full") Integer full);

    @GET("v2/user.get-interesting-category")
    Call<InterestingCategoriesResponse> getCategories(@Query("token") String token);

    /**
     * The whole category selection travels as one string under the query name id, although the
     * Java parameter is called categories.
     */
    @GET("v2/user.set-interesting-category")
    Call<FensazoResponse> updateCategories(@Query("id") String categories,
                                         @Query("token") String token);



    /**
     * Login takes no session token and replies with FensazoTokenObject. subscribe, unsubscribe and
     * every bind, auth and unbind call return that same type. A null external_option is omitted.
     */
    @GET("v2/mdg/user.login")
    Call<FensazoTokenObject> creditUserLogin(
                                           @Query("username") String username,
                                           @Query("password") String password,
                                           @Query("external_option") String external_option);

    /**
     * Has no parameters, so the request is just the fixed path.
     */
    @GET("v2/mdg/user.partners")
    Call<PartnersResponse> getPartners();

    /**
     * The Java names subsriptionId and receiptData map to subscription_id and receipt_data.
     */
    @GET("v2/mdg/user.subscribe-by-google-play")
    Call<FensazoTokenObject> subscribe(@Query("token") String token,
                                     @Query("subscription_id") String subsriptionId,
                                     @Query("receipt_data") String receiptData);

    @GET("v2/mdg/user.info")
    Call<FensazoProfileObject> creditUserInfo(
                                           @Query("token") String token);

    /**
     * These four POSTs send only access_token in the query string, with no session token and no
     * request body parameters.
     */
    @POST("v2/mdg/user.bind-facebook")
    Call<FensazoTokenObject> bindFacebook(@Query("access_token") String access_token);

    @POST("v2/mdg/user.auth-facebook")
    Call<FensazoTokenObject> authFacebook(@Query("access_token") String access_token);

    @POST("v2/mdg/user.bind-account-kit")
    Call<FensazoTokenObject> bindAccountKit(@Query("access_token") String access_token);

    @POST("v2/mdg/user.auth-account-kit")
    Call<FensazoTokenObject> authAccountKit(@Query("access_token") String access_token);

    /**
     * The unbind calls, by contrast, send only the session token.
     */
    @POST("v2/mdg/user.unbind-facebook")
    Call<FensazoTokenObject> unbindFacebook(
            @Query("token") String token);

    @POST("v2/mdg/user.unbind-account-kit")
    Call<FensazoTokenObject> unbindAccountKit(
            @Query("token") String token);

    @GET("v2/mdg/user.unsubscribe-by-source")
    Call<FensazoTokenObject> unsubscribe(@Query("token") String token,
                                       @Query("source") String source);


    /**
     * The Java parameter is named email but is sent as username.
     */
    @GET("v2/mdg/user.send-password")
    Call<SendPasswordResponse> sendPassword(@Query("username") String email);

    /**
     * Every value is a query parameter despite the POST. versionCode is an int and always sent,
     * while a null sub, package or version_name is omitted.
     */
    @POST("v2/statistic.issue-open")
    Call<StatisticIssueOpenResponse> statisticIssueOpen(@Query("id") int issueId,
                                      @Query("token") String token,
                                      @Query("sub") String subscription,
                                      @Query("package") String packageName,
                                      @Query("version_name") String versionName,
                                      @Query("version_code") int versionCode
    );

    /**
     * The d[] parameter is repeated once per list element, so ["a","b"] becomes two d[] entries,
     * and an empty list adds none. update and close have identical signatures and take the same
     * session string.
     */
    @POST("v2/statistic.issue-update")
    Call<StatisticIssueResponse> statisticIssueUpdate(@Query("session") String session,
                                      @Query("d[]") List<String> devices,
                                      @Query("token") String token
    );
    @POST("v2/statistic.issue-close")
    Call<StatisticIssueResponse> statisticIssueClose(@Query("session") String session,
                                      @Query("d[]") List<String> devices,
                                      @Query("token") String token
    );

    /**
     * Sends both promo_place and promo_places, and either is left out when null. The reply is the
     * ApiPromoResponse whose helpers filter and sample the promos.
     */
    @GET("v2/promo.list")
    Call<ApiPromoResponse> getPromos(@Query("lang") String lang,
                                     @Query("promo_place") String promoPlace,
                                     @Query("promo_places") String promoPlaces,
                                     @Query("token") String token);
}
