package cat.amb.parcandride.model;

/**
 * The "page" block of a paged history response. Fields left unset keep their defaults (0 or
 * false), so a page that failed to parse does not count as the last one.
 */
public class Pagination {
    private int number;

    private int size;

    private int totalPages;

    private int totalElements;

    private int numberOfElements;

    private boolean firstPage;

    private boolean hasNextPage;

    private boolean lastPage;

    private boolean hasPreviousPage;

    private boolean hasContent;

    public void setNumber(int number) {
        this.number = number;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public void setTotalElements(int totalElements) {
        this.totalElements = totalElements;
    }

    public void setNumberOfElements(int numberOfElements) {
        this.numberOfElements = numberOfElements;
    }

    public void setFirstPage(boolean firstPage) {
        this.firstPage = firstPage;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public boolean getLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public void setHasPreviousPage(boolean hasPreviousPage) {
        this.hasPreviousPage = hasPreviousPage;
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }
}
