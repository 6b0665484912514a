package com.dravodor.waimai.staff.untils;

/**
 * 分页列表请求的回调: hands the reply on to the screen as the page it asked for. A page-1 reply
 * starts the paging again, a later page that a reload has since replaced is dropped, and a pull-up
 * that fails or is refused is asked for again on the next pull.
 */
public abstract class PageReply implements HttpOperation {

    private final int sent;
    private final HttpOperation screen;

    public PageReply(String page, HttpOperation screen) {
        this.sent = Integer.parseInt(page);
        this.screen = screen;
    }

    /** The screen's page counter. */
    protected abstract int pageNum();

    protected abstract void setPageNum(int pageNum);

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        if (sent == 1) setPageNum(1);
        if (sent <= pageNum()) screen.onSuccessOperation(url, apiResponse);
        if (!apiResponse.error.equals("0") && sent == pageNum() && sent > 1) setPageNum(sent - 1);
    }

    @Override
    public void onFailureOperation(String url) {
        if (sent == pageNum() && sent > 1) setPageNum(sent - 1);
        screen.onFailureOperation(url);
    }
}
