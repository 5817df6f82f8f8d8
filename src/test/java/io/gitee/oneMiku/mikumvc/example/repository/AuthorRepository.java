/*
 * Repository for Author entities keyed by Long, using only the inherited BaseRepository
 * operations.
 */
package io.gitee.oneMiku.mikumvc.example.repository;

import io.gitee.oneMiku.mikumvc.example.entity.Author;
import io.gitee.oneMiku.mikumvc.repository.BaseRepository;

public interface AuthorRepository extends BaseRepository<Author, Long> {
}
